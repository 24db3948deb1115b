package com.dc.angry.utils.common

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Message
import java.util.concurrent.Executors

/**
 * The main-thread handler and one shared background handler, whose threads start on first use.
 */
object UIHandler {
    private val mMain by lazy { Handler(Looper.getMainLooper()) }

    /**
     * Each posted runnable runs on a pooled thread: DcMonitorService sleeps through its retry
     * back-off on this handler, which must not hold up the gateway's connect posted here too.
     */
    private val mSub by lazy {
        val pool = Executors.newCachedThreadPool { r -> Thread(r, "angry-sub").apply { isDaemon = true } }
        object : Handler(HandlerThread("angry-sub").apply { start() }.looper) {
            override fun dispatchMessage(msg: Message) {
                val callback = msg.callback
                if (callback == null) super.dispatchMessage(msg) else pool.execute(callback)
            }
        }
    }

    fun main(): Handler = mMain

    fun sub(): Handler = mSub

    fun postDelay(r: Runnable, delayMillis: Long) {
        mMain.postDelayed(r, delayMillis)
    }
}
