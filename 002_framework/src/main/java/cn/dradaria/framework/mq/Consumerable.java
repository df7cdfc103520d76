/*
 * Receiving side of a queue: hands messages to subscribers, then closes.
 */
package cn.dradaria.framework.mq;

public interface Consumerable<T> extends AutoCloseable {
    void subscribe(Subscriber<T> subscriber);
}
