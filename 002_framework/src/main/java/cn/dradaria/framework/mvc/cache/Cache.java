/*
 * Runtime annotation naming the entity class that a cached type represents, the property that
 * holds its id, and a timeout that defaults to 86400.
 */
package cn.dradaria.framework.mvc.cache;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.METHOD,ElementType.FIELD,ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface Cache {
    Class<?> entity();
    String cacheId() default  "";
    int timeout() default 60 * 60 * 24;
}
