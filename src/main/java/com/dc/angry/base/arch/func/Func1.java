package com.dc.angry.base.arch.func;

/**
 * The result type comes first: {@code Func1<R, T>} is {@code R call(T)}.
 */
public interface Func1<R, T> {
    R call(T t);
}
