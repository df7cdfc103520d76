/*
 * Sending side of a queue: publishes one message per call, then closes.
 */
package cn.dradaria.framework.mq;

import java.io.IOException;

public interface Producerable<T> extends AutoCloseable {
    void publish(T data) throws IOException;
}
