package cn.dradaria.framework.mvc.validator;

import cn.dradaria.framework.exception.TerminationException;

/**
 * 可校验接口
 */
public interface Validateable {
    /**
     * 验证
     * @throws TerminationException 校验失败抛出的异常
     */
    void validate() throws TerminationException;
}
