/*
 * Declares a callback that takes five arguments and returns nothing.
 */
package com.dc.angry.base.arch.action;

public interface Action5<A, B, C, D, E> {
    void call(A a, B b, C c, D d, E e);
}
