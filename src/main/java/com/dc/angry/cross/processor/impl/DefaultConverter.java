/*
 * Converts values that cross between native code and the engine into strings, and turns engine
 * strings back into values. Two tables keyed by raw class hold encoders and decoders for booleans,
 * numbers, characters, List and Map, and the constructor fills both once. toString picks a path by
 * pass type: a registered reference wrapped in NativeRefObject, a JSON bean, or a table encoder.
 * toValue tries the table first, then an interface proxy from ProxyTypeStorage wired to
 * ProcessorDelegate.Instance, then plain fastjson parsing. Both directions call back into
 * ProcessorDelegate.Instance, which owns this converter.
 */
package com.dc.angry.cross.processor.impl;

import com.alibaba.fastjson.JSON;
import com.dc.angry.base.arch.func.Func1;
import com.dc.angry.base.ex.DcEx;
import com.dc.angry.cross.processor.api.IDataConverter;
import com.dc.angry.cross.processor.api.IType;
import com.dc.angry.cross.processor.bean.NativeRefObject;
import com.dc.angry.cross.proxy.BaseEngineProxy;
import com.dc.angry.cross.proxy.ProxyTypeStorage;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 跨端数据转换默认实现
 */
class DefaultConverter implements IDataConverter {

    /**
     * 数据转字符串处理
     */
    private interface IToString<T> {

        /**
         * 数据转字符串
         *
         * @param t 待转实例
         * @return 字符串
         */
        String toString(T t);
    }

    /**
     * 字符串转实例
     */
    private interface IToObject<O> {

        /**
         * 字符串转实例
         *
         * @param type 类型
         * @param s    字符串
         * @return O
         */
        O toObject(IType type, String s);
    }

    /**
     * Encoders keyed by raw class, with the primitive and boxed forms both registered so either
     * declared type finds the same entry. Keys match exactly, so an ArrayList raw type is not
     * found under List.
     */
    private Map<Type, IToString<?>> toStringConverters = new HashMap<>();
    private Map<Type, IToObject<?>> toObjectConverter = new HashMap<>();

    DefaultConverter() {
        IToString toStringOfBoolean = String::valueOf;
        // Characters travel as their numeric code, so 'A' becomes "65", and characterTo reverses
        // this.
        IToString toStringOfCharacter = (IToString<Character>) c -> String.valueOf((int) c);

        toStringConverters.put(Boolean.class, toStringOfBoolean);
        toStringConverters.put(boolean.class, toStringOfBoolean);
        toStringConverters.put(Byte.class, (IToString<Byte>) String::valueOf);
        toStringConverters.put(byte.class, (IToString<Byte>) String::valueOf);
        toStringConverters.put(Short.class, (IToString<Short>) String::valueOf);
        toStringConverters.put(short.class, (IToString<Short>) String::valueOf);
        toStringConverters.put(Integer.class, (IToString<Integer>) String::valueOf);
        toStringConverters.put(int.class, (IToString<Integer>) String::valueOf);
        toStringConverters.put(Long.class, (IToString<Long>) String::valueOf);
        toStringConverters.put(long.class, (IToString<Long>) String::valueOf);
        toStringConverters.put(Float.class, (IToString<Float>) String::valueOf);
        toStringConverters.put(float.class, (IToString<Float>) String::valueOf);
        toStringConverters.put(Double.class, (IToString<Double>) String::valueOf);
        toStringConverters.put(double.class, (IToString<Double>) String::valueOf);
        toStringConverters.put(BigInteger.class, (IToString<BigInteger>) String::valueOf);
        toStringConverters.put(BigDecimal.class, (IToString<BigDecimal>) String::valueOf);
        toStringConverters.put(Character.class, toStringOfCharacter);
        toStringConverters.put(char.class, toStringOfCharacter);
        toStringConverters.put(List.class, (IToString<List<?>>) JSON::toJSONString);
        toStringConverters.put(Map.class, (IToString<Map<?, ?>>) JSON::toJSONString);

        // Only a case-insensitive "true" yields true; any other text, such as "1" or "yes", yields
        // false.
        IToObject booleanTo = (IToObject<Boolean>) (iType, s) -> s.equalsIgnoreCase("true");
        IToObject characterTo = (IToObject<Character>) (iType, s) -> {
            try {
                // Parses the numeric code back, so "65" gives 'A'; text that is not an integer
                // falls back to the character '0'.
                return (char) Integer.parseInt(s);
            } catch (Exception e) {
                return '0';
            }
        };

        toObjectConverter.put(Boolean.class, booleanTo);
        toObjectConverter.put(boolean.class, booleanTo);
        toObjectConverter.put(Byte.class, makeString2Number(Byte::valueOf));
        toObjectConverter.put(byte.class, makeString2Number(Byte::valueOf));
        toObjectConverter.put(Short.class, makeString2Number(Short::valueOf));
        toObjectConverter.put(short.class, makeString2Number(Short::valueOf));
        toObjectConverter.put(Integer.class, makeString2Number(Integer::valueOf));
        toObjectConverter.put(int.class, makeString2Number(Integer::valueOf));
        toObjectConverter.put(Long.class, makeString2Number(Long::valueOf));
        toObjectConverter.put(long.class, makeString2Number(Long::valueOf));
        toObjectConverter.put(Float.class, makeString2Number(Float::valueOf));
        toObjectConverter.put(float.class, makeString2Number(Float::valueOf));
        toObjectConverter.put(Double.class, makeString2Number(Double::valueOf));
        toObjectConverter.put(double.class, makeString2Number(Double::valueOf));
        toObjectConverter.put(BigInteger.class, makeString2Number(BigInteger::new));
        toObjectConverter.put(BigDecimal.class, makeString2Number(BigDecimal::new));
        // List and Map are parsed with the declared type from getOriType() rather than the raw
        // class.
        toObjectConverter.put(List.class, (IToObject<Object>) (iType, s) -> JSON.parseObject(s, iType.getOriType()));
        toObjectConverter.put(Map.class, (IToObject<Object>) (iType, s) -> JSON.parseObject(s, iType.getOriType()));
        toObjectConverter.put(Character.class, characterTo);
        toObjectConverter.put(char.class, characterTo);
    }

    /**
     * Wraps a parse function as a decoder that ignores the IType argument. For int, "42" gives
     * Integer 42, while text the function cannot parse raises its exception, such as
     * NumberFormatException from Integer.valueOf, to the caller.
     */
    private static <T extends Number> IToObject<?> makeString2Number(Func1<T, String> creator) {
        return (IToObject<T>) (type, s) -> creator.call(s);
    }

    //--------------------------------- to string ---------------------------------

    @Override
    public String toString(ToEngineData data) {
        // A null object becomes a null string before the pass type is looked at.
        if (data.obj == null) {
            return null;
        }
        // Throwables skip JSON and are sent as the text produced by DcEx.dump.
        if (data.obj instanceof Throwable) {
            return DcEx.dump((Throwable) data.obj);
        }

        Object val;
        IToString toString;
        switch (data.passType) {
            case REFERENCE:
                // REFERENCE registers the object with the reference manager and sends only the
                // wrapped reference id as JSON, so the object itself stays on the native side.
                val = new NativeRefObject(ProcessorDelegate.Instance.ref(data.type, data.obj));
                break;
            case BEAN:
                val = data.obj;
                break;
            default:
                // Other pass types try the encoder table first, and a hit returns the encoder's
                // text without JSON quoting, e.g. "3" for Integer 3.
                toString = toStringConverters.get(data.type.getRawType());
                if (toString != null) {
                    return toString.toString(data.obj);
                }
                // With no encoder, interface types are sent by reference just like REFERENCE, and
                // concrete types are serialized as JSON beans.
                if (isInterface(data.type.getRawType())) {
                    val = new NativeRefObject(ProcessorDelegate.Instance.ref(data.type, data.obj));
                } else {
                    val = data.obj;
                }
                break;
        }
        return JSON.toJSONString(val);
    }

    /**
     * True for an interface Class or for a ParameterizedType whose raw class is an interface; any
     * other Type gives false.
     */
    private boolean isInterface(Type type) {
        if (type instanceof Class) {
            return ((Class) type).isInterface();
        }
        if (type instanceof ParameterizedType) {
            return ((Class) ((ParameterizedType) type).getRawType()).isInterface();
        }
        return false;
    }

    //--------------------------------- to obj ---------------------------------

    @Override
    public Object toValue(IType type, String s) {
        final Class clazz = type.getRawType();
        if (toObjectConverter.containsKey(clazz)) {
            return toObjectConverter.get(clazz).toObject(type, s);
        }
        // An interface becomes its registered proxy class. The JSON is parsed into that class, and
        // the result gets the requested type and ProcessorDelegate.Instance as invoker, so its
        // calls go back to the engine. An unregistered interface returns null.
        if (clazz.isInterface()) {
            Type implType = ProxyTypeStorage.get(clazz);
            if (implType == null) {
                return null;
            }
            // The registered class has to be a BaseEngineProxy, because the parsed result is
            // assigned to that type.
            BaseEngineProxy proxy = JSON.parseObject(s, implType);
            proxy.setCurrentType(type);
            proxy.setEngineInvoker(ProcessorDelegate.Instance);
            return proxy;
        }
        return JSON.parseObject(s, type.getOriType());
    }
}
