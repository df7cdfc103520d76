/*
 * Runtime-retained method annotation holding a DaoAccess level, so callers can read it by
 * reflection.
 */
package cn.dradaria.framework.core.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 用户指定dao方法操作权限
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface DaoAccessable {
	/**
	 * Methods annotated without a value count as WRITE.
	 */
	DaoAccess value() default DaoAccess.WRITE;
}
