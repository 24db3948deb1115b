package com.dc.angry.base.ex;

public interface IExRule {
    String getStack(Throwable ex);

    /**
     * The error text handed back to the engine for {@code ex}.
     */
    String dump(Throwable ex);
}
