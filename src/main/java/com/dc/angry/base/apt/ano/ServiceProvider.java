package com.dc.angry.base.apt.ano;

import com.dc.angry.base.global.InitialType;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Registers the class as the service of type {@link #value()} under {@link #extra()}; the
 * Provider$ classes mirror it.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ServiceProvider {
    Class<?> value();

    String extra() default "";

    InitialType initialType() default InitialType.JUST;
}
