package com.dc.angry.utils.common

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper

/**
 * The main-thread handler and one shared background handler, whose thread starts on first use.
 */
object UIHandler {
    private val mMain by lazy { Handler(Looper.getMainLooper()) }

    private val mSub by lazy { Handler(HandlerThread("angry-sub").apply { start() }.looper) }

    fun main(): Handler = mMain

    fun sub(): Handler = mSub

    fun postDelay(r: Runnable, delayMillis: Long) {
        mMain.postDelayed(r, delayMillis)
    }
}
