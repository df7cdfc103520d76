/*
 * Runtime class marker that sets the durable flag on declared queues and exchanges; a bare
 * annotation means true.
 */
package cn.dradaria.framework.mq.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface Durable {
    boolean value() default true;
}
