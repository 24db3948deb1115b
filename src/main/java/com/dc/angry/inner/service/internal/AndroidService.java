/*
 * Holds the Application and Activity supplied by the host and exposes a lifecycle hub. Other code
 * registers listeners on that hub by event type. LifeCycle.dispatch calls every listener for a
 * type, then for OnCreate and OnApplicationCreate also fires the matching typed event. onStart
 * adds two listeners that count OnStart and OnStop dispatches to answer isAppInBackgroundNow.
 * Until an OnStart is dispatched after onStart has run, the count is zero and the app reports
 * background.
 */
package com.dc.angry.inner.service.internal;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.dc.angry.api.interfaces.IAndroidLifeCycle;
import com.dc.angry.api.service.internal.IAndroidService;
import com.dc.angry.base.apt.ano.ServiceProvider;
import com.dc.angry.base.arch.action.Action0;
import com.dc.angry.base.arch.action.Action1;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

@ServiceProvider(IAndroidService.class)
public class AndroidService implements IAndroidService {

    private Application mApplication;

    private Activity mActivity;

    private final LifeCycle mLifeCycle = new LifeCycle();

    /**
     * Activities between OnStart and OnStop; none started means the app is in background.
     */
    private int mStartedCount = 0;

    /**
     * Each call adds another pair of listeners. A second call makes every start or stop move the
     * count by two, though the count's sign stays the same.
     */
    void onStart() {
        // With two starts and one stop the count is 1, so isAppInBackgroundNow returns false.
        mLifeCycle.register(IAndroidLifeCycle.Type.OnStart, args -> mStartedCount++);
        mLifeCycle.register(IAndroidLifeCycle.Type.OnStop, args -> mStartedCount--);
    }

    @Override
    public void initApplication(Application application) {
        mApplication = application;
    }

    @Override
    public void initActivity(Activity activity) {
        mActivity = activity;
    }

    @Override
    public IAndroidLifeCycle getLifeCycle() {
        return mLifeCycle;
    }

    @Override
    public Activity getActivity() {
        // Returns null until initActivity has been called.
        return mActivity;
    }

    @Override
    public Application getApplication() {
        return mApplication;
    }

    /**
     * The application context, so databases and preferences opened with it outlive the activity.
     */
    @Override
    public Context getContext() {
        return mApplication;
    }

    @Override
    public boolean isAppInBackgroundNow() {
        // Uses <= rather than ==, so a count driven below zero by an unmatched stop still reads as
        // background.
        return mStartedCount <= 0;
    }

    private static class LifeCycle implements IAndroidLifeCycle {

        /**
         * Every Type gets a list in the constructor, so get(type) never returns null for a real
         * Type value.
         */
        private final Map<Type, List<Action1<Object[]>>> mListeners = new EnumMap<>(Type.class);

        private final Event<Bundle> mOnCreate = new Event<>();

        private final EmptyEvent mOnApplicationCreate = new EmptyEvent();

        // Nothing in the SDK dispatches the protocol agreement, so only its subscribers are kept.
        private final Event<Boolean> mOnAgreeProtocol = new Event<>();

        LifeCycle() {
            for (Type type : Type.values()) {
                // Copy-on-write lists let a listener unregister itself during dispatch without a
                // ConcurrentModificationException. The loop iterates over a snapshot of the list.
                mListeners.put(type, new CopyOnWriteArrayList<>());
            }
        }

        @Override
        public void register(Type type, Action1<Object[]> listener) {
            mListeners.get(type).add(listener);
        }

        @Override
        public void unregister(Type type, Action1<Object[]> listener) {
            mListeners.get(type).remove(listener);
        }

        @Override
        public void dispatch(Type type, Object... args) {
            // Type listeners run first, then the typed event, so counter listeners are already
            // updated when OnCreate subscribers run.
            for (Action1<Object[]> listener : mListeners.get(type)) {
                listener.call(args);
            }
            if (type == Type.OnCreate) {
                // The Bundle is passed only if the first argument is one. dispatch(OnCreate) with
                // no arguments emits null.
                mOnCreate.emit(args.length > 0 && args[0] instanceof Bundle ? (Bundle) args[0] : null);
            } else if (type == Type.OnApplicationCreate) {
                mOnApplicationCreate.emit();
            }
        }

        @Override
        public IEvent<Bundle> getOnCreate() {
            return mOnCreate;
        }

        @Override
        public IEmptyEvent getOnApplicationCreate() {
            return mOnApplicationCreate;
        }

        @Override
        public IEvent<Boolean> getOnAgreeProtocol() {
            return mOnAgreeProtocol;
        }
    }

    private static class Event<T> implements IAndroidLifeCycle.IEvent<T> {

        /**
         * Copy-on-write for the same reason: subscribers added during emit do not disturb the loop
         * in progress.
         */
        private final List<Action1<T>> mListeners = new CopyOnWriteArrayList<>();

        @Override
        public void subscribe(Action1<T> listener) {
            mListeners.add(listener);
        }

        void emit(T value) {
            for (Action1<T> listener : mListeners) {
                listener.call(value);
            }
        }
    }

    private static class EmptyEvent implements IAndroidLifeCycle.IEmptyEvent {

        private final List<Action0> mListeners = new CopyOnWriteArrayList<>();

        @Override
        public void subscribe(Action0 listener) {
            mListeners.add(listener);
        }

        void emit() {
            for (Action0 listener : mListeners) {
                listener.call();
            }
        }
    }
}
