/*
 * Declares a callback that takes three arguments and returns nothing.
 */
package com.dc.angry.base.arch.action;

public interface Action3<A, B, C> {
    void call(A a, B b, C c);
}
