/*
 * Declares a callback that takes two arguments and returns nothing.
 */
package com.dc.angry.base.arch.action;

public interface Action2<A, B> {
    void call(A a, B b);
}
