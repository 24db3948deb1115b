/*
 * Builds ParameterizedType values by hand, for code that needs a generic type such as List<String>
 * at runtime, and names classes for display. PType has no owner type. It compares equal to any
 * ParameterizedType with no owner, the same raw type and equal arguments, so it can match one
 * obtained through reflection.
 */
package com.dc.angry.utils.common;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.util.Arrays;

public final class TypeUtil {

    private TypeUtil() {
    }

    public static ParameterizedType createPType(Class<?> raw, Type... args) {
        // The arguments are copied, so later changes to the caller's array do not reach the type.
        return new PType(raw, args.clone());
    }

    /**
     * Services handed out by the dispatcher are proxies, so a proxy is named by the interface it stands for.
     */
    public static String getTypeName(Class<?> cls) {
        if (Proxy.isProxyClass(cls) && cls.getInterfaces().length > 0) {
            return cls.getInterfaces()[0].getTypeName();
        }
        return cls.getTypeName();
    }

    private static final class PType implements ParameterizedType {
        private final Class<?> mRaw;
        private final Type[] mArgs;

        PType(Class<?> raw, Type[] args) {
            mRaw = raw;
            mArgs = args;
        }

        @Override
        public Type[] getActualTypeArguments() {
            // Returns a copy, so callers cannot change the stored arguments.
            return mArgs.clone();
        }

        @Override
        public Type getRawType() {
            return mRaw;
        }

        @Override
        public Type getOwnerType() {
            return null;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof ParameterizedType)) return false;
            ParameterizedType p = (ParameterizedType) o;
            return p.getOwnerType() == null && mRaw.equals(p.getRawType())
                    && Arrays.equals(mArgs, p.getActualTypeArguments());
        }

        @Override
        public int hashCode() {
            // Built from the same fields that equals compares, so equal types hash alike.
            return Arrays.hashCode(mArgs) ^ mRaw.hashCode();
        }

        @Override
        public String toString() {
            // For example, List with String and Integer prints "java.util.List<java.lang.String,
            // java.lang.Integer>".
            StringBuilder sb = new StringBuilder(mRaw.getTypeName()).append('<');
            for (int i = 0; i < mArgs.length; i++) {
                sb.append(i == 0 ? "" : ", ").append(mArgs[i].getTypeName());
            }
            return sb.append('>').toString();
        }
    }
}
