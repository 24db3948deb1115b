/*
 * Holds two mutable public values of independent types, set by the constructor.
 */
package com.dc.angry.base.arch.tuple;

public class Tuple2<A, B> {
    public A item1;
    public B item2;

    public Tuple2(A item1, B item2) {
        this.item1 = item1;
        this.item2 = item2;
    }
}
