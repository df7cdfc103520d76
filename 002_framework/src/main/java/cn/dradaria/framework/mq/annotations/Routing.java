/*
 * Runtime class marker giving the routing key a producer publishes with and a consumer's queue
 * binds by.
 */
package cn.dradaria.framework.mq.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface Routing {
    String value() default "";
}
