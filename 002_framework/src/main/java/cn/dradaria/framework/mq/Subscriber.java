package cn.dradaria.framework.mq;

/**
 * Called once for each delivered message, with the body decoded from JSON.
 */
public interface Subscriber<T> {
    void on(T data);
}
