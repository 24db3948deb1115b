/*
 * Caches, per class, a table from bare method name to Method, built by reflection, so engine calls
 * can resolve a method without a signature. The single shared instance builds each table once, on
 * first request.
 */
package com.dc.angry.cross.processor.bean;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 类型方法元信息缓存
 */
public class TypeMetadataManager {

    public static TypeMetadataManager Instance = new TypeMetadataManager();

    private final Map<Class<?>, TypeMetadata> mMetadataMap = new ConcurrentHashMap<>();

    private TypeMetadataManager() {
    }

    public TypeMetadata getTypeMetadata(Class<?> rawType) {
        // computeIfAbsent builds the table at most once per class, even when several threads ask
        // at the same time.
        return mMetadataMap.computeIfAbsent(rawType, TypeMetadata::new);
    }

    public static class TypeMetadata {
        private final Class<?> mType;
        // The engine names methods without signatures, so the first public method of a name wins.
        private final Map<String, Method> mMethods = new HashMap<>();

        TypeMetadata(Class<?> type) {
            mType = type;
            // getMethods includes inherited public methods, so a name declared in a superclass or
            // an interface is found too.
            for (Method method : type.getMethods()) {
                if (method.isBridge() || method.isSynthetic()) {
                    continue;
                }
                if (!Modifier.isPublic(method.getDeclaringClass().getModifiers())) {
                    // A public method declared in a non-public class cannot be called reflectively
                    // from outside its package unless it is made accessible.
                    method.setAccessible(true);
                }
                // The JDK does not fix the order of getMethods, so for overloads the order that
                // array happens to have decides which one is kept.
                mMethods.putIfAbsent(method.getName(), method);
            }
        }

        public Method getMethod(String name) throws NoSuchMethodException {
            Method method = mMethods.get(name);
            if (method == null) {
                // The message names the class and the method, e.g. com.example.Foo.bar.
                throw new NoSuchMethodException(mType.getName() + "." + name);
            }
            return method;
        }
    }
}
