/*
 * Runtime class marker that sets the auto-delete flag on declared queues and exchanges; defaults
 * to false.
 */
package cn.dradaria.framework.mq.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface AutoDelete {
    boolean value() default false;
}
