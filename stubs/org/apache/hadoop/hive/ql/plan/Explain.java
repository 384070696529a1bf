// Stand-in for the host engine's Explain annotation: marks what EXPLAIN prints.
package org.apache.hadoop.hive.ql.plan;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
public @interface Explain {
  String displayName() default "";
}
