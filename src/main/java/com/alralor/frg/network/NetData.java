/*
 * Runtime field annotation read by NetDataGraph. DELTA also puts the field in delta packets, and a
 * non-empty subfield sends that field of the referenced object instead.
 */
package com.alralor.frg.network;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface NetData {
  public enum Type {
    FULL, DELTA
  }

  String subfield() default "";
  Type type() default Type.FULL;
  Class<?> subfieldType() default Object.class;
}
