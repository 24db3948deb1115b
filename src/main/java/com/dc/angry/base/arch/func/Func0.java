/*
 * Declares a supplier that returns a value of type R from no arguments.
 */
package com.dc.angry.base.arch.func;

public interface Func0<R> {
    R call();
}
