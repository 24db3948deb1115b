/*
 * Registry that maps a service type and an extra string to a builder that returns the service, and
 * holds lookups for services not yet registered. Registration stores the builder, calls it once
 * and completes every await waiting on exactly that type and extra. findWithTask either completes
 * at once from a stored builder or adds its await to the waiting list. Interface types are wrapped
 * in a dynamic proxy before they are stored.
 */
package com.dc.angry.dispatcher.service;

import com.dc.angry.api.service.manager.IServiceHolder;
import com.dc.angry.base.arch.func.Func0;
import com.dc.angry.base.task.IAwait;
import com.dc.angry.base.task.ITask;
import com.dc.angry.base.task.Tasker;
import com.dc.angry.dispatcher.proxy.ServiceInvocationHandler;

import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ServiceHolder implements IServiceHolder {

    /**
     * Service type, then extra, to the builder that returns the service. Registering the same type
     * and extra again replaces the earlier builder, because HashMap.put overwrites.
     */
    private Map<Type, Map<String, Func0<?>>> serviceMapWithType = new HashMap<>();
    /**
     * Awaits from findWithTask still waiting on a type and extra. Once registration completes a
     * list, it is emptied, not removed.
     */
    private Map<Type, Map<String, List<IAwait<Object>>>> waiters = new HashMap<>();


    @Override
    public void register(Class<?> clazz, String extra, Object service) {
        // Class is a Type, so the cast only selects the Type overload; both forms end up under the
        // same map key.
        register((Type)clazz, extra, service);
    }

    /**
     * Chooses what the stored builder hands out. An interface Class gets one proxy around
     * serviceInstance with ServiceInvocationHandler; a concrete class or any non-Class Type stores
     * serviceInstance itself.
     */
    @Override
    public void register(Type clazz, String extra,Object serviceInstance) {

        if(clazz instanceof Class) {
            Class<?> serviceType = (Class<?>) clazz;

            if (!serviceType.isInterface()) {
                register(clazz, extra, () -> serviceInstance);
            } else {
                // Built once, outside the lambda, so the builder returns this same proxy on every
                // call rather than a new one per lookup.
                Object proxyInstance = Proxy.newProxyInstance(serviceType.getClassLoader(), new Class[]{serviceType}, new ServiceInvocationHandler(serviceInstance));
                register(clazz, extra, () -> proxyInstance);
            }
        } else {
            register(clazz, extra, () -> serviceInstance);
        }

    }

    /**
     * Puts the builder in the map first and only then calls it once to get the object for any
     * waiters. A lookup made from inside a waiter's callback therefore already finds the service.
     */
    private void register(Type clazz, String extra,Func0<Object> serviceBuilder) {

        Map<String, Func0<?>> serviceMap = serviceMapWithType.get(clazz);

        if(serviceMap == null) {
            serviceMap = new HashMap<>();
            serviceMapWithType.put(clazz, serviceMap);
        }

        serviceMap.put(extra, serviceBuilder);

        Object serviceInstance = serviceBuilder.call();
        noticeServiceRegistered(clazz, extra, serviceInstance);
    }

    /**
     * Completes only awaits filed under exactly this type and extra, passing each the same
     * instance. It then clears the list so each await completes once. With no waiters for the pair
     * it does nothing.
     */
    private void noticeServiceRegistered(Type clazz, String extra , Object serviceInstance) {

        if(!waiters.containsKey(clazz)) {
            return;
        }

        Map<String, List<IAwait<Object>>> waiterMap = waiters.get(clazz);

        if(waiterMap == null) {
            return;
        }

        if(waiterMap.containsKey(extra)) {
            List<IAwait<Object>> awaits = waiterMap.get(extra);
            if(awaits == null) {
                return ;
            }
            for(IAwait<Object> each : awaits) {
                each.onSuccess(serviceInstance);
            }
            awaits.clear();
        }
    }

    /**
     * The builder lookup happens here, when findWithTask is called. If a builder is found, the
     * task completes with its result. Otherwise the hookMap step files its await under clazz and
     * extra, and that await completes only when register later stores the same pair.
     */
    @Override
    public ITask<Object> findWithTask(Class<?> clazz, String extra) {
        Map<String, Func0<?>> serviceMap = getServiceMapWithExtra(clazz);

        if(serviceMap != null) {
            Func0<?> serviceBuilder = serviceMap.get(extra);
            if(serviceBuilder != null) {
                return Tasker.empty()
                        .hookMap((o, await) -> {
                            await.onSuccess(serviceBuilder.call());
                        })
                        .toTask();
            }
        }

        return Tasker.empty()
                .hookMap((o, await) -> {
                    // The inner map and list are created on first use; an await for the same pair
                    // as an earlier one is appended to that list.
                    Map<String, List<IAwait<Object>>> waitMap = waiters.get(clazz);
                    List<IAwait<Object>> awaits = null;
                    if(waitMap == null) {
                        waitMap = new HashMap<>();
                        waiters.put(clazz, waitMap);
                    } else {
                        awaits = waitMap.get(extra);
                    }

                    if(awaits == null) {
                        awaits = new ArrayList<>();
                        waitMap.put(extra, awaits);
                    }

                    awaits.add(await);
                })
                .toTask();
    }

    /**
     * Returns the built service cast unchecked to T, or null when the type or extra is
     * unregistered. Unlike findWithTask, it never waits.
     */
    @Override
    public <T> T find(Class<T> clazz, String extra) {
        Map<String, Func0<?>> serviceMap = getServiceMapWithExtra(clazz);

        if(serviceMap != null) {
            Func0<?> serviceBuilder = serviceMap.get(extra);
            if(serviceBuilder != null) {
                return (T) serviceBuilder.call();
            }
        }

        return null;
    }

    /**
     * Returns the stored Func0 for the pair itself rather than calling it, or null when absent.
     */
    @Override
    public Object find(Type clazz,String extra) {
        Map<String,Func0<?>> serviceMap=getServiceMapWithExtra(clazz);

        if(serviceMap!=null){
            return serviceMap.get(extra);
        }
        return null;
    }


    /**
     * Returns null, not an empty map, for a type never registered, and every caller checks for
     * that.
     */
    private Map<String, Func0<?>> getServiceMapWithExtra(Type clazz) {

        if(serviceMapWithType.containsKey(clazz)) {
            return serviceMapWithType.get(clazz);
        }

        return null;
    }

    /**
     * Always returns a new list, empty for an unknown type. Its order follows the HashMap key set
     * and is not fixed.
     */
    @Override
    public List<String> getExtras(Type clazz) {
        List<String> keys = new ArrayList<>();
        if(serviceMapWithType.containsKey(clazz)) {
             Map<String,Func0<?>> extras=serviceMapWithType.get(clazz);
             if(extras!=null){
                 keys.addAll(extras.keySet());
             }
        }
        return keys;
    }
    /**
     * Copies the pair map into a new map keyed by extra without calling any builder, so services
     * are built only when the caller invokes the Func0. An unknown type gives an empty map.
     */
    @Override
    public <T> Map<String, Func0<T>> from(Class<T> clazz) {
        Map<String, Func0<?>> serviceMap = getServiceMapWithExtra(clazz);

        Map<String, Func0<T>> result = new HashMap<>();
        if(serviceMap == null) {
            return result;
        }

        for(Map.Entry<String, Func0<?>> entry : serviceMap.entrySet()) {
            result.put(entry.getKey(), castBuilder(entry.getValue()));
        }
        return result;
    }

    /**
     * Unchecked cast with no runtime check, so a builder whose object is not a T fails only where
     * its result is used as a T.
     */
    @SuppressWarnings("unchecked")
    private <T> Func0<T> castBuilder(Func0<?> target) {
        return (Func0<T>) target;
    }
}
