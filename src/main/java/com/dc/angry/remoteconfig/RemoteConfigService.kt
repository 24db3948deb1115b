/*
 * Exposes Firebase Remote Config values and fires analytics events from boolean flags.
 * onServiceLoad must run first: it stores the map from config keys to event names and records a
 * false default for every key. onServiceStart then hooks the app lifecycle. On application create
 * it initializes FirebaseApp. On activity create it takes the Remote Config instance, applies the
 * defaults, and fetches and activates. When that completes, it sends the mapped event for each key
 * that reads true. The four getters read the instance assigned in that onCreate handler, so they
 * work only after it has run.
 */
package com.dc.angry.remoteconfig

import android.os.Bundle
import com.alibaba.fastjson.annotation.JSONCreator
import com.alibaba.fastjson.annotation.JSONField
import com.dc.angry.api.service.IServiceLifecycle
import com.dc.angry.api.service.external.IFirebase
import com.dc.angry.api.service.internal.IAndroidService
import com.dc.angry.api.service.internal.IRemoteConfigInnerService
import com.dc.angry.base.apt.ano.ServiceProvider
import com.dc.angry.base.apt.ano.ServiceProviders
import com.dc.angry.base.arch.action.Action1
import com.dc.angry.utils.log.Agl
import com.google.firebase.FirebaseApp
import com.google.firebase.remoteconfig.FirebaseRemoteConfig

@ServiceProviders(
    ServiceProvider(IRemoteConfigService::class),
    ServiceProvider(IRemoteConfigInnerService::class, extra = "firebase")
)
class RemoteConfigService : IRemoteConfigService, IRemoteConfigInnerService, IServiceLifecycle<RemoteConfigService.Config> {

    /**
     * Built from the JSON field "firebase_remoteconfig", which maps each remote key to the event
     * name sent when that key reads true.
     */
    class Config @JSONCreator constructor(@JSONField(name = "firebase_remoteconfig") val configMap: Map<String, String>)

    lateinit var mFirebaseService: IFirebase
    lateinit var mAndroidService: IAndroidService
    /**
     * lateinit and assigned only inside the onCreate subscription, so any getter called earlier
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var mFirebaseRemoteConfig: FirebaseRemoteConfig
    private lateinit var mConfigMap: Map<String, String>
    /**
     * Holds false for every configured key, so a key with no fetched or activated value reads
     * false and sends no event.
     */
    private val mDefaultValues = hashMapOf<String, Any>()

    override fun getBoolean(key: String): Boolean {
        return mFirebaseRemoteConfig.getBoolean(key)
    }

    override fun getDouble(key: String): Double {
        return mFirebaseRemoteConfig.getDouble(key)
    }

    override fun getLong(key: String): Long {
        return mFirebaseRemoteConfig.getLong(key)
    }

    override fun getString(key: String): String {
        return mFirebaseRemoteConfig.getString(key)
    }

    override fun onServiceStart() {
        mAndroidService.lifeCycle?.onApplicationCreate?.subscribe {
            FirebaseApp.initializeApp(mAndroidService.context)
        }
        mAndroidService.lifeCycle?.onCreate?.subscribe(Action1<Bundle> {
            mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance()
            mFirebaseRemoteConfig.setDefaultsAsync(mDefaultValues)
            // The listener is registered with the current activity and runs whether or not the
            // fetch succeeded, so keys can still fall back to their false defaults.
            mFirebaseRemoteConfig.fetchAndActivate()
                .addOnCompleteListener(mAndroidService.activity) { task ->
                    Agl.d("RemoteConfigService addOnCompleteListener isSuccess = %s", task.isSuccessful)
                    // Each configured key whose remote flag is on triggers its mapped event
                    for ((configKey, configValue) in mConfigMap) {
                        Agl.d("RemoteConfigService configKey = %s, configValue = %s", configKey, configValue)
                        val remoteValue = mFirebaseRemoteConfig.getBoolean(configKey)
                        Agl.d("RemoteConfigService configKey = %s, remoteValue = %s", configKey, remoteValue)
                        if (remoteValue) {
                            mFirebaseService.sendEvent(configValue, hashMapOf())
                        }
                    }
                }
        })
    }

    override fun onServiceLoad(config: Config) {
        mConfigMap = config.configMap
        // Only keys are used here; the event names stay in mConfigMap for the completion listener.
        for ((key, _) in mConfigMap) {
            mDefaultValues[key] = false
        }
    }

    override fun onServiceUnload() = Unit
}
