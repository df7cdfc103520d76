/*
 * Runtime-retained annotation that attaches one required string to a method, field or type,
 * readable by reflection.
 */
package cn.dradaria.framework.json.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 作用于字段/方法/类型上的批注
 */
@Target({ ElementType.METHOD, ElementType.FIELD, ElementType.TYPE })
@Retention(RetentionPolicy.RUNTIME)
public @interface Notation {
	String value();
}
