/*
 * Lets cached JSON expose extra properties by name and restore them onto objects.
 */
package cn.dradaria.framework.mvc.cache.proxy;

public interface JsonExtend {
	public void unwrapJsonExtendValues(Object obj);

	public Object findJsonExtendValue(String propertyName);
}
