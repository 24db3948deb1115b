/*
 * Drives a sleep/wake cycle from the app lifecycle. A CountDownTimer ticks once per second and,
 * while the app is in the background and more than 300000 ms have passed since the last background
 * switch, calls sleep(). The OnStart event calls wakeup(), and the OnStop event resets the switch
 * time. Subclasses supply sleep and wakeup. The constructor only builds the timer, so start() must
 * be called to register the listeners and begin ticking.
 */
package com.dc.angry.gateway.beeper;

import android.os.CountDownTimer;
import android.os.SystemClock;

import com.dc.angry.api.interfaces.IAndroidLifeCycle;
import com.dc.angry.api.service.ServiceFinderProxy;
import com.dc.angry.api.service.internal.IAndroidService;

/**
 * 后台计时器
 */
public abstract class BackgroundTimer {

    private IAndroidService mAndroidService;
    /**
     * Replaced by onFinish, so it always refers to the timer that is currently running.
     */
    private CountDownTimer timer;
    //最后一次切换到后台时间点
    private long lastTurn2BackgroundTime = SystemClock.elapsedRealtime();

    /**
     * 300000 ms, which is five minutes of background time before sleep() runs.
     */
    private final int expiredTime = 300000;

    public BackgroundTimer() {
        timer = createTimer();
    }

    private CountDownTimer createTimer() {
        return new CountDownTimer(Long.MAX_VALUE, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                //当前处于后台, 且超过过期时间则进入休眠
                if (getAndroidService().isAppInBackgroundNow()) {
                    // For example, if the app goes to the background at t=0, the first tick after
                    // t=300000 calls sleep(). Resetting the time afterwards makes the next sleep()
                    // come another 300000 ms later, instead of on every tick.
                    if (SystemClock.elapsedRealtime() - lastTurn2BackgroundTime > expiredTime) {
                        sleep();
                        lastTurn2BackgroundTime = SystemClock.elapsedRealtime();
                    }
                }
            }

            @Override
            public void onFinish() {
                // A Long.MAX_VALUE countdown in practice never ends, but if it does, a fresh timer
                // is started so the ticks continue.
                timer = createTimer();
                timer.start();
            }
        };
    }

    /**
     * 启动计时器
     */
    public void start() {
        getAndroidService().getLifeCycle().register(
                IAndroidLifeCycle.Type.OnStart,
                event -> wakeup());
        //切换到后台时, 更新一下这个时间点
        getAndroidService().getLifeCycle().register(
                IAndroidLifeCycle.Type.OnStop,
                event -> lastTurn2BackgroundTime = SystemClock.elapsedRealtime());
        timer.start();
    }

    //休眠
    public abstract void sleep();

    //唤醒
    public abstract void wakeup();

    /**
     * Looks up the service on first use and caches it in the field.
     */
    private IAndroidService getAndroidService() {
        if (mAndroidService == null) {
            mAndroidService = ServiceFinderProxy.findService(IAndroidService.class);
        }
        return mAndroidService;
    }

}
