package com.dc.angry.base.arch;

/**
 * The result of a task that has no value.
 */
public final class AngryVoid {
    public static final AngryVoid instance = new AngryVoid();

    private AngryVoid() {
    }
}
