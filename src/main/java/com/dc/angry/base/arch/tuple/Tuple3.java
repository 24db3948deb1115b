/*
 * Holds three mutable public values of independent types, all set together by the constructor.
 */
package com.dc.angry.base.arch.tuple;

public class Tuple3<A, B, C> {
    public A item1;
    public B item2;
    public C item3;

    public Tuple3(A item1, B item2, C item3) {
        this.item1 = item1;
        this.item2 = item2;
        this.item3 = item3;
    }
}
