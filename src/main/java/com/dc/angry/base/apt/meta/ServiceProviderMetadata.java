package com.dc.angry.base.apt.meta;

import com.dc.angry.base.arch.action.Action1;
import com.dc.angry.base.arch.func.Func0;
import com.dc.angry.base.config.IConfigManager;
import com.dc.angry.base.global.InitialType;

import java.util.List;

/**
 * One registration of a service implementation {@code T}, filled in by a Provider$ class.
 */
public class ServiceProviderMetadata<T> {
    public String path;
    public Class<?> serviceType;
    public String extra;
    public Func0<T> serviceGetter;
    public InitialType initialType;
    public List<? extends ServiceFindingMetadata> serviceFindings;
    public LoadAction<T> onLoadAction;
    public Action1<T> onStartAction;
    public Action1<T> onUnloadAction;

    /**
     * Its own type rather than an Action2, so that providers written against the raw metadata
     * still get an {@link IConfigManager} as the second argument.
     */
    public interface LoadAction<T> {
        void call(T instance, IConfigManager configManager);
    }
}
