/*
 * Models a Java type as a raw class plus a list of type-argument ITypes, built from reflection
 * Type objects. The from(Type, IType) overloads resolve type variables against a context type.
 * They match the variable's name with the raw class's declared type parameters and take the
 * context's argument at the same position. The context-free overloads resolve in a different way:
 * they turn a type variable into Object, a generic array into Object[], and a wildcard into its
 * single upper bound. merge builds a parameterized IType directly from a raw class and argument
 * ITypes.
 */
package com.dc.angry.cross.processor.api;

import java.lang.reflect.GenericArrayType;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;

public interface IType {

    Class<?> getRawType();

    IType[] getGenericTypes();

    Type getOriType();

    boolean isGeneric();

    /**
     * Example: with a context of Map<String,Integer>, the type variable V matches Map's second
     * declared parameter and resolves to Integer.
     */
    static IType from(Type type,IType contexType){
        if(type instanceof Class){
            return from((Class)type);
        }else if(type instanceof ParameterizedType){
            return from((ParameterizedType)type,contexType);
        }else{
            // This branch handles type variables, generic arrays and wildcards. Only a name that
            // matches a declared parameter is resolved from the context.
            IType[] types=contexType.getGenericTypes();
            Class cls=contexType.getRawType();
            TypeVariable[] paramTvs=cls.getTypeParameters();

            for(int i=0;i<paramTvs.length;i++){
                // The bound check matters when the context has fewer arguments than the class
                // declares. For example, a context built from a plain Class has no generic types,
                // so every variable falls through to the fallback below.
                if(paramTvs[i].getName().equals(type.toString()) && i<types.length){
                    return types[i];
                }
            }

            // An unmatched type is resolved without context, so a type variable becomes Object.
            return from(type);
        }
    }

    static IType from(Type type){
        if(type instanceof Class){
            return from((Class)type);
        }else if(type instanceof ParameterizedType){
            return from((ParameterizedType)type);
        }else if(type instanceof TypeVariable){
            return from(Object.class);
        }else if(type instanceof GenericArrayType){
            return from(Object[].class);
        }else if(type instanceof WildcardType){
            // Only upper bounds are read. For example, "? extends Number" gives Number, and a bare
            // "?" has the upper bound Object.
            Type[] types=((WildcardType) type).getUpperBounds();
            if(types.length==1){
                return from(types[0]);
            }else{
                return from(Object.class);
            }
        }else{
            // Reached only by a Type implementation outside the four standard kinds.
            throw new RuntimeException("Impossible type");
        }
    }

    /**
     * Builds a leaf type: it has no type arguments, is not generic, and its original type is the
     * class itself.
     */
    static IType from(Class cls){
        return new IType() {
            @Override
            public Class<?> getRawType() {
                return cls;
            }

            @Override
            public IType[] getGenericTypes() {
                return new IType[0];
            }

            @Override
            public Type getOriType() {
                return cls;
            }

            @Override
            public boolean isGeneric() {
                return false;
            }
        };
    }

    /**
     * getActualTypeArguments is recomputed from each merge entry's original type on every call.
     * The owner type is null. The result reports itself as generic even when no arguments are
     * given.
     */
    static IType merge(Class raw,IType...merge){
        final ParameterizedType pType=new ParameterizedType() {
            @Override
            public Type[] getActualTypeArguments() {
                Type[] types=new Type[merge.length];
                for(int i=0;i<merge.length;i++){
                    types[i]=merge[i].getOriType();
                }
                return types;
            }

            @Override
            public Type getRawType() {
                return raw;
            }

            @Override
            public Type getOwnerType() {
                return null;
            }
        };
        return new IType() {
            @Override
            public Class<?> getRawType() {
                return raw;
            }

            @Override
            public IType[] getGenericTypes() {
                return merge;
            }

            @Override
            public Type getOriType() {
                return pType;
            }

            @Override
            public boolean isGeneric() {
                return true;
            }
        };
    }

    /**
     * Arguments are converted recursively without context, so a type variable inside them becomes
     * Object. For example, List<T> yields raw List with one argument, Object.
     */
    static IType from(ParameterizedType parameterizedType){
        Type[] types=parameterizedType.getActualTypeArguments();
        IType[] tms=new IType[types.length];

        for(int i=0;i<types.length;i++){
            Type ctype=types[i];
            if(ctype instanceof Class){
                tms[i]=from((Class)ctype);
            }else if(ctype instanceof ParameterizedType){
                tms[i]=from((ParameterizedType)ctype);
            }else{
                tms[i]=from(ctype);
            }
        }

        return new IType() {
            @Override
            public Class<?> getRawType() {
                return (Class)parameterizedType.getRawType();
            }

            @Override
            public IType[] getGenericTypes() {
                return tms;
            }

            @Override
            public Type getOriType() {
                return parameterizedType;
            }

            @Override
            public boolean isGeneric() {
                return true;
            }
        };
    }

    /**
     * Same as the overload above, but runtimeType is passed down through nested parameterized
     * arguments. For example, List<Map<K,V>> with a HashMap<String,Integer> context resolves to
     * List<Map<String,Integer>>.
     */
    static IType from(ParameterizedType parameterizedType,IType runtimeType){
        Type[] types=parameterizedType.getActualTypeArguments();
        IType[] tms=new IType[types.length];

        for(int i=0;i<types.length;i++){
            Type ctype=types[i];
            if(ctype instanceof Class){
                tms[i]=from((Class)ctype);
            }else if(ctype instanceof ParameterizedType){
                tms[i]=from((ParameterizedType)ctype,runtimeType);
            }else{
                tms[i]=from(ctype,runtimeType);
            }
        }
        return new IType() {
            @Override
            public Class<?> getRawType() {
                // The raw type of a ParameterizedType is cast to Class here.
                return (Class)parameterizedType.getRawType();
            }

            @Override
            public IType[] getGenericTypes() {
                return tms;
            }

            @Override
            public Type getOriType() {
                return parameterizedType;
            }

            @Override
            public boolean isGeneric() {
                return true;
            }
        };
    }
}
