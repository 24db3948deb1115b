/*
 * Declares a callback that takes four arguments and returns nothing.
 */
package com.dc.angry.base.arch.action;

public interface Action4<A, B, C, D> {
    void call(A a, B b, C c, D d);
}
