package com.dc.angry.base.arch;

/**
 * A value and an error side by side; callers read whichever applies.
 */
public class Try<V, E> {
    public V val;
    public E err;

    public Try(V val, E err) {
        this.val = val;
        this.err = err;
    }
}
