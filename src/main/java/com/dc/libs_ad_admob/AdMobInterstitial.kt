/*
 * Loads and shows one AdMob interstitial at a time and reports each outcome through callbacks.
 * loadAd starts a timeout task and requests the ad on the UI thread, and whichever reports first
 * wins: isTimeOut makes a late load result return silently, while a load result cancels the
 * timeout. A successful load stores the ad with an expiry one hour ahead. show attaches
 * full-screen and paid-event callbacks and displays the ad, and dismissal clears it so it must be
 * loaded again. destroy sets a flag that makes isLoaded false, isExpired true, and load and show
 * fail at once.
 */
package com.dc.libs_ad_admob

import android.app.Activity
import com.dc.libs_ad_admob.api.IAdMobAd
import com.dc.libs_ad_admob.utils.ITimer
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnPaidEventListener
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import java.util.TimerTask

/**
 * Admob 插屏广告
 */
class AdMobInterstitial(
    private val activity: Activity,
    private val adUnitId: String,
    private val timer: ITimer,
    private val logAction: (String) -> Unit
) : IAdMobAd {

    private val adType = AdMobAdType.INTERSTITIAL
    /**
     * Non-null only from a successful, non-timed-out load until dismissal, a timeout or destroy.
     */
    internal var mInterstitialAd: InterstitialAd? = null
    /**
     * Wall-clock milliseconds: a load at 1,000,000 sets 4,600,000, and 0 always counts as expired.
     */
    private var millisUntilExpiration = 0L
    private var isDestroyed = false

    override fun isLoaded(): Boolean {
        logAction.invoke("isLoaded: 获取插屏广告对象是否已加载, mInterstitialAd = $mInterstitialAd, isDestroyed = $isDestroyed")
        return mInterstitialAd != null && !isDestroyed
    }

    override fun isExpired(): Boolean {
        logAction.invoke("isExpired: 判断插屏广告是否已过期, isDestroyed = $isDestroyed, millisUntilExpiration = $millisUntilExpiration")
        // With an expiry of 4,600,000, a clock reading of exactly 4,600,000 already counts as
        // expired because the check uses >=.
        return mInterstitialAd == null || isDestroyed || System.currentTimeMillis() >= millisUntilExpiration
    }

    override fun loadAd(adRequest: AdRequest, timeout: Int, callback: (AdLoadError, Boolean) -> Unit) {
        logAction.invoke("loadAd: 开始加载插屏广告对象")
        if (isDestroyed) {
            // This is the only path that passes false as the second argument; timeout, failure and
            // success all pass true.
            callback.invoke(AdLoadError.PLUGIN_ERROR, false)
            return
        }
        var isTimeOut = false
        // Marks the load as timed out so late load callbacks are ignored
        val timeOutTask = object : TimerTask() {
            override fun run() {
                isTimeOut = true
                mInterstitialAd = null
                callback.invoke(AdLoadError.UNKNOWN, true)
            }
        }
        // timeout is in seconds, so 30 schedules the task at 30,000 ms, after which any load
        // result is dropped.
        timer.schedule(timeOutTask, timeout * 1000L)
        activity.runOnUiThread {
            InterstitialAd.load(activity, adUnitId, adRequest, object : InterstitialAdLoadCallback() {
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    logAction.invoke("onAdFailedToLoad: 插屏广告加载失败 errorCode = ${adError.code}, isTimeOut = $isTimeOut")
                    if (isTimeOut) {
                        return
                    }
                    logAction.invoke("onAdFailedToLoad: 取消超时任务")
                    // Cancelling stops the timeout task from sending a second result for the same
                    // load.
                    timeOutTask.cancel()
                    mInterstitialAd = null
                    // Each known AdRequest code maps to its own AdLoadError, and any other code
                    // becomes UNKNOWN; adError is attached in every case.
                    when (adError.code) {
                        AdRequest.ERROR_CODE_INTERNAL_ERROR -> callback.invoke(
                            AdLoadError.INTERNAL_ERROR.setAdError(adError),
                            true
                        )
                        AdRequest.ERROR_CODE_INVALID_REQUEST -> callback.invoke(
                            AdLoadError.INVALID_REQUEST.setAdError(
                                adError
                            ), true
                        )
                        AdRequest.ERROR_CODE_NETWORK_ERROR -> callback.invoke(
                            AdLoadError.NETWORK_ERROR.setAdError(
                                adError
                            ), true
                        )
                        AdRequest.ERROR_CODE_NO_FILL -> callback.invoke(
                            AdLoadError.NO_FILL.setAdError(adError),
                            true
                        )
                        else -> callback.invoke(AdLoadError.UNKNOWN.setAdError(adError), true)
                    }
                }

                override fun onAdLoaded(interstitialAd: InterstitialAd) {
                    logAction.invoke("onAdLoaded: 插屏广告加载成功, name = ${interstitialAd.responseInfo.mediationAdapterClassName}, id = ${interstitialAd.responseInfo.responseId}, isTimeOut = $isTimeOut")
                    if (isTimeOut) {
                        return
                    }
                    logAction.invoke("onAdLoaded: 取消超时任务")
                    timeOutTask.cancel()
                    mInterstitialAd = interstitialAd
                    // 3,600,000 ms is one hour from the moment of loading.
                    millisUntilExpiration = System.currentTimeMillis() + 3600000
                    callback.invoke(AdLoadError.SUCCESS.setResponseInfo(interstitialAd.responseInfo), true)
                }
            })
        }
    }

    override fun show(activity: Activity, callback: (AdShowStatus) -> Unit) {
        logAction.invoke("show: 开始展示插屏广告对象")
        if (isDestroyed) {
            callback.invoke(AdShowStatus.AD_INVALID)
            return
        }
        // With no loaded ad, AD_INVALID is reported and the SDK is never called.
        val ad = mInterstitialAd ?: run {
            logAction.invoke("show: 插屏广告未准备完成")
            callback.invoke(AdShowStatus.AD_INVALID)
            return
        }
        // The callback is set before showing so every full-screen event of this display reaches
        // the caller.
        ad.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdShowedFullScreenContent() {
                logAction.invoke("onAdShowedFullScreenContent: 打开插屏广告")
                callback.invoke(AdShowStatus.AD_OPEN_SUCCESS.setResponseInfo(ad.responseInfo))
            }

            override fun onAdFailedToShowFullScreenContent(adError: AdError) {

                logAction.invoke("onAdFailedToShowFullScreenContent: 插屏广告播放失败 errorCode = ${adError.code}")
                // The branches change only the log text, and every code ends in the same
                // AD_OPEN_FAIL report.
                when (adError.code) {
                    1 -> logAction.invoke("onAdFailedToShowFullScreenContent: 插屏广告已展示。广告对象是一次性对象，且仅可展示一次。将新的广告实例化并进行加载，即可展示新的广告")
                    3 -> logAction.invoke("onAdFailedToShowFullScreenContent: 应用未在前台运行时，广告无法展示")
                    0 -> logAction.invoke("onAdFailedToShowFullScreenContent: 内部出现问题")
                    2 -> logAction.invoke("onAdFailedToShowFullScreenContent: 广告尚未成功加载")
                    else -> logAction.invoke("onAdFailedToShowFullScreenContent: 未知错误")
                }
                callback.invoke(AdShowStatus.AD_OPEN_FAIL.setResponseInfo(ad.responseInfo).setAdError(adError))
            }

            override fun onAdDismissedFullScreenContent() {
                logAction.invoke("onAdDismissedFullScreenContent: 关闭插屏广告")
                callback.invoke(AdShowStatus.AD_CLOSE_WITHOUT_REWARD.setResponseInfo(ad.responseInfo))
                // Clearing here makes isLoaded false and isExpired true, so another display needs
                // a fresh loadAd.
                mInterstitialAd = null
            }
        }
        activity.runOnUiThread {
            // Each paid event reports AD_PAID_EVENT carrying the ad value, separately from the
            // open and close statuses.
            ad.onPaidEventListener = OnPaidEventListener {
                callback.invoke(AdShowStatus.AD_PAID_EVENT.setResponseInfo(ad.responseInfo).setAdValue(it))
            }
            ad.show(activity)
        }
    }

    override fun destroy() {
        logAction.invoke("destroy: 销毁插屏广告对象")
        // No code in this class clears the flag, so a destroyed instance can never load or show
        // again.
        isDestroyed = true
        mInterstitialAd = null
        millisUntilExpiration = 0L
    }

    override fun getAdType(): AdMobAdType = adType

    override fun getAdUnitId(): String = adUnitId
}
