/*
 * Marks a method whose returned object should be sent to the engine under a type computed from the
 * call's arguments rather than its declared return type. Helper turns the annotation value and the
 * arguments into a Class.
 */
package com.dc.angry.cross.ano;

import com.dc.angry.base.global.ExternalApiMapper;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface ReturnReference {
  /**
   * return class{eg: android.content.Context}
   */
  String value();

  class Helper {
    public static Class<?> handle(ReturnReference aRef, Object[] params) throws ClassNotFoundException {
      // The exact value "{export=$1}" means the first argument is a name that is looked up in
      // ExternalApiMapper.
      if( "{export=$1}".equals(aRef.value())) {
        return ExternalApiMapper.get((String)params[0]);
      }

      // Any other value is used as a format pattern over the arguments. For example, "%s" with
      // arguments ["android.content.Context"] loads that class, and a name that doesn't exist
      // throws ClassNotFoundException.
      return Class.forName(String.format(aRef.value(),params));
    }
  }
}
