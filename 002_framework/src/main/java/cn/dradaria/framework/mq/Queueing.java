/*
 * Turns annotated producer and consumer interfaces into RabbitMQ-backed proxies that send and
 * receive messages as JSON. One class-wide connection factory, built from amqp.properties, serves
 * every call. getProducer and getConsumer read the annotations through the small helpers and
 * declare the matching queue, exchange and binding. Each then wraps its own connection and channel
 * in a dynamic proxy. The producer proxy serialises its argument and publishes it; the consumer
 * proxy starts consuming and turns each delivery back into the message class before passing it to
 * the subscriber.
 */
package cn.dradaria.framework.mq;

import cn.dradaria.framework.mq.annotations.AutoDelete;
import cn.dradaria.framework.mq.annotations.Durable;
import cn.dradaria.framework.mq.annotations.Exchange;
import cn.dradaria.framework.mq.annotations.ExchangeType;
import cn.dradaria.framework.mq.annotations.Exclusive;
import cn.dradaria.framework.mq.annotations.Routing;
import cn.dradaria.framework.util.Properties;
import cn.dradaria.framework.json.utils.JsonFilter;
import cn.dradaria.framework.json.utils.JsonUtils;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Envelope;

import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.concurrent.TimeoutException;

public class Queueing {
    private static Properties amqpProperties = new Properties("amqp.properties");
    /**
     * Must stay below amqpProperties: static fields initialise in text order, and the factory
     * reads host, port and credentials from it, so swapping them would hit a null properties
     * object.
     */
    private static ConnectionFactory connectionFactory = Queueing.createConnectionFactory();

    /**
     * Target of a publish and key of a binding; the defaults, NONE with empty strings, mean the
     * default exchange once routing is filled in.
     */
    private static class ExchangeRouting {
        ExchangeType exchangeType = ExchangeType.NONE;
        String exchangeName = "";
        String exchangeTypeName = "";
        String routing = "";
    }

    private static class BasicQueue {
        String name;
        boolean durable;
        boolean exclusive;
        boolean autoDelete;
    }

    private static boolean isDurable(Class<?> queue) {
        boolean isDurable = false;
        Durable durable = queue.getAnnotation(Durable.class);
        if (durable != null && durable.value() == true) {
            isDurable = true;
        }
        return isDurable;
    }

    private static boolean isExclusive(Class<?> queue) {
        boolean isExclusive = false;
        Exclusive exclusive = queue.getAnnotation(Exclusive.class);
        if (exclusive != null && exclusive.value() == true) {
            isExclusive = true;
        }
        return isExclusive;
    }

    private static boolean isAutoDelete(Class<?> queue) {
        boolean isAutoDelete = false;
        AutoDelete autoDelete = queue.getAnnotation(AutoDelete.class);
        if (autoDelete != null && autoDelete.value() == true) {
            isAutoDelete = true;
        }
        return isAutoDelete;
    }

    private static ExchangeType getExchangeType(Class<?> queue) {
        ExchangeType exchangeType = ExchangeType.NONE;
        Exchange exchange = queue.getAnnotation(Exchange.class);
        if (exchange != null && exchange.value() != ExchangeType.NONE) {
            exchangeType = exchange.value();
        }
        return exchangeType;
    }

    private static ExchangeRouting getExchangeRouting(Class<?> queue) {
        ExchangeRouting exchangeRouting = new ExchangeRouting();
        Exchange exchange = queue.getAnnotation(Exchange.class);
        if (exchange != null && exchange.value() != ExchangeType.NONE) {
            Routing routing = queue.getAnnotation(Routing.class);
            if (routing != null) exchangeRouting.routing = routing.value();
            exchangeRouting.exchangeType = exchange.value();
            exchangeRouting.exchangeName = queue.getName();
            exchangeRouting.exchangeTypeName = exchange.value().toString();
        } else {
            // no exchange: publish to the default exchange using the queue name as routing key
            exchangeRouting.routing = queue.getName();
        }
        return exchangeRouting;
    }

    /**
     * The queue takes the class's binary name from getName, so a nested type gives
     * a.b.Outer$Inner.
     */
    private static BasicQueue getBasicQueue(Class<?> queue) {
        BasicQueue basicQueue = new BasicQueue();
        basicQueue.name = queue.getName();
        basicQueue.durable = isDurable(queue);
        basicQueue.exclusive = isExclusive(queue);
        basicQueue.autoDelete = isAutoDelete(queue);
        return basicQueue;
    }

    // Without an exchange the consumer reads the producer's queue; otherwise it binds its own queue.
    private static BasicQueue getBasicQueue(
            final Class<?> consumer,
            final Class<?> producer) {
        // Only the producer's @Exchange decides; a consumer's own @Exchange is never read.
        if (getExchangeType(producer) == ExchangeType.NONE) {
            return getBasicQueue(producer);
        }
        return getBasicQueue(consumer);
    }

    public static <T1, T2 extends Producerable<T1>> Producerable<T1> getProducer(final Class<T1> message, final Class<T2> producer) throws IOException, TimeoutException {
        // Each call opens its own connection and channel; close on the proxy releases them, and so
        // does a failed declaration, since no proxy is handed out then.
        final Connection connection = connectionFactory.newConnection();
        final Channel channel = connection.createChannel();
        // Checks at run time that producer really extends Producerable, since raw types can get
        // past the generic bound.
        Class<?> producerable = producer.asSubclass(Producerable.class);
        final BasicQueue basicQueue = getBasicQueue(producer);
        final ExchangeRouting exchangeRouting = getExchangeRouting(producer);
        try {
            // Redeclaring a queue succeeds only if its flags match the existing queue, so producer
            // and consumer annotations must agree when they share one.
            channel.queueDeclare(basicQueue.name, basicQueue.durable, basicQueue.exclusive, basicQueue.autoDelete, null);
            if (exchangeRouting.exchangeType != ExchangeType.NONE) {
                // getConsumer declares this exchange again with the consumer queue's flags, so
                // both sides need matching @Durable and @AutoDelete for the second declaration to
                // succeed.
                channel.exchangeDeclare(exchangeRouting.exchangeName, exchangeRouting.exchangeTypeName, basicQueue.durable, basicQueue.autoDelete, null);
            }
        } catch (IOException e) {
            // abort closes the connection and its channel and ignores errors from that close, so
            // the original IOException is what reaches the caller.
            connection.abort();
            throw e;
        }
        // Proxy requires producer to be an interface. hashCode and equals go by identity; every
        // other call returns null, and only close and publish do anything.
        return (Producerable<T1>) Proxy.newProxyInstance(producer.getClassLoader(), new Class<?>[]{producerable}, new InvocationHandler() {
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                // Dispatch goes by method name alone, so any interface method named publish or
                // close lands in these branches whatever its parameters.
                if (method.getName().equals("hashCode")) {
                    return System.identityHashCode(proxy);
                } else if (method.getName().equals("equals")) {
                    return proxy == args[0];
                } else if (method.getName().equals("close")) {
                    channel.close();
                    connection.close();
                } else if (method.getName().equals("publish")) {
                    // args[0] is the message; the filter answers true for every key and value. No
                    // message properties are set, so nothing marks the content type or
                    // persistence.
                    String json = JsonUtils.wrap(args[0], new JsonFilter() {
                        public boolean ignoreNull(Object object, String key, Object value) {
                            return true;
                        }
                    }).toString();
                    // Sent as UTF-8, which the consuming side decodes, whatever either platform's
                    // default charset.
                    channel.basicPublish(exchangeRouting.exchangeName, exchangeRouting.routing, null, json.getBytes("UTF-8"));

                }
                return null;
            }
        });
    }

    public static <T1, T2 extends Consumerable<T1>, T3 extends Producerable<T1>> Consumerable<T1> getConsumer(final Class<T1> message, final Class<T2> consumer, final Class<T3> producer) throws IOException, TimeoutException {
        // Each call opens its own connection and channel; close on the proxy releases them, and so
        // does a failed declaration, since no proxy is handed out then.
        final Connection connection = connectionFactory.newConnection();
        final Channel channel = connection.createChannel();
        Class<?> consumerable = consumer.asSubclass(Consumerable.class);
        // Example: if the producer a.b.Orders has no exchange, both sides use queue a.b.Orders;
        // with a fanout, the consumer a.b.OrdersConsumer gets its own queue bound to exchange
        // a.b.Orders, so every consumer interface receives each message.
        final BasicQueue basicQueue = getBasicQueue(consumer, producer);
        final ExchangeRouting exchangeRouting = getExchangeRouting(producer);
        try {
            // Exchange first, queue second, binding last: queueBind fails unless both exist.
            if (exchangeRouting.exchangeType != ExchangeType.NONE) {
                channel.exchangeDeclare(exchangeRouting.exchangeName, exchangeRouting.exchangeTypeName, basicQueue.durable, basicQueue.autoDelete, null);
            }
            channel.queueDeclare(basicQueue.name, basicQueue.durable, basicQueue.exclusive, basicQueue.autoDelete, null);
            if (exchangeRouting.exchangeType != ExchangeType.NONE) {
                // The producer's routing key doubles as the binding key; an empty @Routing binds
                // with an empty key, which a fanout exchange ignores.
                channel.queueBind(basicQueue.name, exchangeRouting.exchangeName, exchangeRouting.routing);
            }
        } catch (IOException e) {
            connection.abort();
            throw e;
        }
        // Proxy requires consumer to be an interface. hashCode and equals go by identity; every
        // other call returns null, and only close and subscribe do anything.
        return (Consumerable<T1>) Proxy.newProxyInstance(consumer.getClassLoader(), new Class<?>[]{consumerable}, new InvocationHandler() {
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                if (method.getName().equals("hashCode")) {
                    return System.identityHashCode(proxy);
                } else if (method.getName().equals("equals")) {
                    return proxy == args[0];
                } else if (method.getName().equals("close")) {
                    channel.close();
                    connection.close();
                } else if (method.getName().equals("subscribe")) {
                    // Each subscribe starts one more broker consumer on this channel; the broker
                    // then shares messages between them, so two subscribers each get only some of
                    // them.
                    final Subscriber<T1> subscriber = (Subscriber<T1>) args[0];
                    channel.basicConsume(basicQueue.name, true, new DefaultConsumer(channel) {
                        // autoAck above is true, so the broker counts a message as handled once
                        // sent and an exception from on does not bring it back; this runs on the
                        // client library's dispatch thread.
                        @Override
                        public void handleDelivery(String consumerTag, Envelope envelope, AMQP.BasicProperties properties, byte[] body) throws IOException {
                            // Decodes as UTF-8, matching publish.
                            subscriber.on(JsonUtils.toObject(message, new String(body, "UTF-8")));
                        }
                    });
                }
                return null;
            }
        });
    }

    /**
     * Reads credentials from amqp_username and amqp_password; runs once, during class
     * initialisation.
     */
    private static ConnectionFactory createConnectionFactory() {
        return createConnectionFactory(amqpProperties.getProperty("amqp_username"), amqpProperties.getProperty("amqp_password"));
    }

    /**
     * The port comes from amqp_port through getPropertyInteger; every connection this class opens
     * uses this one factory.
     */
    private static ConnectionFactory createConnectionFactory(String username, String password) {
        ConnectionFactory factory = new ConnectionFactory();
        factory.setHost(amqpProperties.getProperty("amqp_host"));
        factory.setPort(amqpProperties.getPropertyInteger("amqp_port"));
        factory.setUsername(username);
        factory.setPassword(password);
        return factory;
    }

}
