// Stand-in for the host engine's UDFType annotation: whether a function is deterministic or stateful.
package org.apache.hadoop.hive.ql.udf;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface UDFType {
  boolean deterministic() default true;

  boolean stateful() default false;
}
