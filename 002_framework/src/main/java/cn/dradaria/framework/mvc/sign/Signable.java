package cn.dradaria.framework.mvc.sign;

import cn.dradaria.framework.exception.TerminationException;

/**
 * 签名校验接口
 */
public interface Signable {
	/**
	 * 检验签名
	 * @throws TerminationException
	 */
	public void checkSign() throws TerminationException;
}
