package cn.dradaria.framework.core.annotation;

/**
 * 用户指定dao方法操作权限
 */
public enum DaoAccess {
	/**
	 * 读操作
	 */
	READ,
	
	/**
	 * 写操作
	 */
	WRITE,
	
	/**
	 * 读写操作
	 */
	READWRITE;
}
