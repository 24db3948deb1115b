package com.dc.angry.base.apt.meta;

import com.dc.angry.base.arch.action.Action1;
import com.dc.angry.base.arch.func.Func1;

/**
 * One {@code @FindService} field of an owner service {@code S}: the service to look up and how to
 * set it on the owner.
 */
public class ServiceFindingMetadata<S> {
    private final String mPath;
    private final Class<?> mType;
    private final String mExtra;
    private final Func1<? extends Action1<?>, S> mInjector;

    private ServiceFindingMetadata(String path, Class<?> type, String extra, Func1<? extends Action1<?>, S> injector) {
        mPath = path;
        mType = type;
        mExtra = extra;
        mInjector = injector;
    }

    public static <S, T> ServiceFindingMetadata<S> create(String path, Class<T> type, String extra, Func1<Action1<T>, S> injector) {
        return new ServiceFindingMetadata<>(path, type, extra, injector);
    }

    public String getPath() {
        return mPath;
    }

    public Class<?> getType() {
        return mType;
    }

    public String getExtra() {
        return mExtra;
    }

    @SuppressWarnings("unchecked")
    public void inject(Object owner, Object value) {
        ((Action1<Object>) mInjector.call((S) owner)).call(value);
    }
}
