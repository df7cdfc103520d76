/*
 * Runtime class marker naming the exchange type a producer interface publishes through; NONE means
 * the default exchange.
 */
package cn.dradaria.framework.mq.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface Exchange {
    ExchangeType value() default ExchangeType.NONE;
}
