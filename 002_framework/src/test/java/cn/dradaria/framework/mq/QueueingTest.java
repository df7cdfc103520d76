/*
 * Integration tests of Queueing against a live AMQP broker whose host, port and credentials come
 * from amqp.properties. Each nested marker interface names a producer or a consumer, and its
 * annotations pick the exchange type, routing key and queue flags. The tests publish Note beans
 * and wait up to five seconds for them on subscribers. The tests take queue and exchange names to
 * be the marker interfaces' binary names, so each test deletes every such name before and after it
 * runs.
 */
package cn.dradaria.framework.mq;

import static org.junit.Assert.*;

import cn.dradaria.framework.mq.annotations.*;
import cn.dradaria.framework.util.Properties;
import com.rabbitmq.client.*;
import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.*;

public class QueueingTest {

	public static class Note {
		private String text;
		private int count;
		public String getText() { return text; }
		public void setText(String text) { this.text = text; }
		public int getCount() { return count; }
		public void setCount(int count) { this.count = count; }
	}

	interface PlainProducer extends Producerable<Note> {}
	interface PlainConsumer extends Consumerable<Note> {}
	// auto-delete reaches the exchange declaration too (not its "internal" flag, which refuses publishing)
	@Exchange(ExchangeType.FANOUT) @AutoDelete(true) interface FanProducer extends Producerable<Note> {}
	@AutoDelete(true) interface FanConsumerA extends Consumerable<Note> {}
	@AutoDelete(true) interface FanConsumerB extends Consumerable<Note> {}
	@Exchange(ExchangeType.DIRECT) @Routing("mq-test-key") interface RoutedProducer extends Producerable<Note> {}
	interface RoutedConsumer extends Consumerable<Note> {}
	@Durable @AutoDelete(true) interface KeptProducer extends Producerable<Note> {}
	@Exclusive(true) interface OwnedProducer extends Producerable<Note> {}
	interface OwnedConsumer extends Consumerable<Note> {}

	/**
	 * One connection is shared by all tests, opened once and closed after the class.
	 */
	private static Connection connection;

	@BeforeClass
	public static void connect() throws Exception {
		Properties amqp = new Properties("amqp.properties");
		ConnectionFactory factory = new ConnectionFactory();
		factory.setHost(amqp.getProperty("amqp_host"));
		// amqp_port must be present, because a null Integer cannot unbox into setPort.
		factory.setPort(amqp.getPropertyInteger("amqp_port"));
		factory.setUsername(amqp.getProperty("amqp_username"));
		factory.setPassword(amqp.getProperty("amqp_password"));
		connection = factory.newConnection();
	}

	@Before
	@After
	public void deleteDeclared() throws Exception {
		// Every nested type, Note included, has its queue and exchange deleted by binary name, for
		// example "...QueueingTest$PlainProducer".
		for (Class<?> c : QueueingTest.class.getDeclaredClasses()) {
			Channel channel = connection.createChannel();
			channel.queueDelete(c.getName());
			channel.exchangeDelete(c.getName());
			channel.close();
		}
	}

	@AfterClass
	public static void disconnect() throws Exception {
		connection.close();
	}

	private static Note note(String text, int count) {
		Note note = new Note();
		note.setText(text);
		note.setCount(count);
		return note;
	}

	private static BlockingQueue<Note> subscribe(Consumerable<Note> consumer) {
		final BlockingQueue<Note> received = new LinkedBlockingQueue<Note>();
		// Each delivered Note is added to this queue, so the test thread can wait on it with a
		// timeout.
		consumer.subscribe(received::add);
		return received;
	}

	private static Note next(BlockingQueue<Note> received) throws InterruptedException {
		// The timeout makes the test fail instead of hang when nothing arrives.
		Note note = received.poll(5, TimeUnit.SECONDS);
		assertNotNull("no message within 5 s", note);
		return note;
	}

	@Test
	public void publishedBeanReachesSubscriber() throws Exception {
		Producerable<Note> producer = Queueing.getProducer(Note.class, PlainProducer.class);
		// The third argument names the producer whose messages this consumer is to receive.
		Consumerable<Note> consumer = Queueing.getConsumer(Note.class, PlainConsumer.class, PlainProducer.class);
		BlockingQueue<Note> received = subscribe(consumer);
		producer.publish(note("hello", 7));
		Note note = next(received);
		assertEquals("hello", note.getText());
		assertEquals(7, note.getCount());
		producer.close();
		consumer.close();
	}

	@Test
	public void fanoutGivesEachConsumerItsCopy() throws Exception {
		Producerable<Note> producer = Queueing.getProducer(Note.class, FanProducer.class);
		Consumerable<Note> a = Queueing.getConsumer(Note.class, FanConsumerA.class, FanProducer.class);
		Consumerable<Note> b = Queueing.getConsumer(Note.class, FanConsumerB.class, FanProducer.class);
		// Two consumers of one fanout producer must each get the same note.
		BlockingQueue<Note> toA = subscribe(a), toB = subscribe(b);
		producer.publish(note("fan", 2));
		assertEquals("fan", next(toA).getText());
		assertEquals("fan", next(toB).getText());
		producer.close();
		a.close();
		b.close();
	}

	@Test
	public void directExchangeRoutesWithTheRoutingKey() throws Exception {
		Producerable<Note> producer = Queueing.getProducer(Note.class, RoutedProducer.class);
		Consumerable<Note> consumer = Queueing.getConsumer(Note.class, RoutedConsumer.class, RoutedProducer.class);
		BlockingQueue<Note> received = subscribe(consumer);
		// a queue of the test's own, bound with the key, sees the key the producer publishes with
		final BlockingQueue<String> keys = new LinkedBlockingQueue<String>();
		Channel channel = connection.createChannel();
		String own = channel.queueDeclare().getQueue();
		// The exchange name is taken to be the producer interface's binary name.
		channel.queueBind(own, RoutedProducer.class.getName(), "mq-test-key");
		// autoAck is true, so deliveries need no acknowledgement.
		channel.basicConsume(own, true, new DefaultConsumer(channel) {
			@Override
			public void handleDelivery(String tag, Envelope envelope, AMQP.BasicProperties properties, byte[] body) {
				keys.add(envelope.getRoutingKey());
			}
		});
		producer.publish(note("routed", 3));
		assertEquals(3, next(received).getCount());
		assertEquals("mq-test-key", keys.poll(5, TimeUnit.SECONDS));
		channel.close();
		producer.close();
		consumer.close();
	}

	@Test
	public void annotationsReachQueueDeclarationAndCloseReleasesConnection() throws Exception {
		Producerable<Note> kept = Queueing.getProducer(Note.class, KeptProducer.class);
		// the broker refuses a redeclaration whose flags differ (durable, not exclusive, auto-delete)
		Channel channel = connection.createChannel();
		channel.queueDeclare(KeptProducer.class.getName(), true, false, true, null);
		channel.close();
		kept.close();

		String owned = OwnedProducer.class.getName();
		Producerable<Note> producer = Queueing.getProducer(Note.class, OwnedProducer.class);
		// RESOURCE_LOCKED means the queue is exclusive to Queueing's connection, so the test's
		// connection may not even declare it passively.
		assertEquals(AMQP.RESOURCE_LOCKED, passiveDeclare(owned));
		producer.close();
		// NOT_FOUND after close: an exclusive queue goes away with its connection, so close must
		// release that connection.
		assertEquals(AMQP.NOT_FOUND, passiveDeclare(owned));
		// Creating the consumer declares the exclusive queue again, on its own connection.
		Consumerable<Note> consumer = Queueing.getConsumer(Note.class, OwnedConsumer.class, OwnedProducer.class);
		assertEquals(AMQP.RESOURCE_LOCKED, passiveDeclare(owned));
		consumer.close();
		assertEquals(AMQP.NOT_FOUND, passiveDeclare(owned));
	}

	// the broker's reply code to a passive declare of the queue from the test's connection
	private static int passiveDeclare(String queue) throws Exception {
		Channel channel = connection.createChannel();
		try {
			channel.queueDeclarePassive(queue);
			channel.close();
			// A passive declare only checks that the queue exists; on success the channel is
			// closed normally.
			return AMQP.REPLY_SUCCESS;
		} catch (IOException e) {
			// A refused declare closes the channel, and the reply code sits in the Channel.Close
			// reason of the ShutdownSignalException wrapped in the IOException.
			return ((AMQP.Channel.Close) ((ShutdownSignalException) e.getCause()).getReason()).getReplyCode();
		}
	}
}
