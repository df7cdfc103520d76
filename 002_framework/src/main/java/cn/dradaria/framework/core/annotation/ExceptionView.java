/*
 * Runtime-retained method annotation that carries a view name string, which is "500" when not set.
 */
package cn.dradaria.framework.core.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 异常视图
 * 
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface ExceptionView {
    public String value() default "500";
}
