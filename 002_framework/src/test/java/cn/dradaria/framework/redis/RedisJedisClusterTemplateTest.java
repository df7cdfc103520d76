/*
 * Exercises JedisClusterTemplate against a live cluster-mode node: strings and expiry, hashes,
 * lists, sets, sorted sets, bits, publish/subscribe and raw commands run through execute. Apart
 * from two keys in flushDB and delete, all keys carry the hash tag "{j9}", so multi-key commands
 * such as sinter and sinterstore stay in one slot. clean() deletes the fixed keys before each
 * test, so no test depends on what another left behind. zzFlushDB sorts last under NAME_ASCENDING
 * because it wipes the database.
 */
package cn.dradaria.framework.redis;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

import redis.clients.jedis.JedisCommands;
import redis.clients.jedis.JedisPubSub;
import redis.clients.jedis.ScanResult;

/**
 * J9 against the cluster-mode node on ${redis.host}:${redis.port}. Keys start with "{j9}" (one
 * slot); flushDB runs last (name order).
 */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration("classpath:redis-cache-context.xml")
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RedisJedisClusterTemplateTest {

	/**
	 * Redis hashes only the text inside the braces, so every key built on P maps to the same slot.
	 */
	private static final String P = "{j9}";

	@Resource
	private JedisClusterTemplate redis;

	@Before
	public void clean() {
		// Deleting absent keys is harmless here; the pub/sub channel is not a key and needs no
		// cleanup.
		redis.delete(P + "s", P + "n", P + "h", P + "l", P + "a", P + "b", P + "d", P + "z", P + "bit", P + "x");
	}

	private static <T> HashSet<T> set(T... values) {
		return new HashSet<>(Arrays.asList(values));
	}

	@Test
	public void keysAndStrings() {
		String s = P + "s", n = P + "n";
		assertFalse(redis.exists(s));
		redis.set(s, "v1");
		assertTrue(redis.exists(s));
		assertEquals("v1", redis.get(s));
		// Both conditional sets return false on an existing key and leave "v1" in place.
		assertFalse(redis.setnx(s, "v2"));
		assertFalse(redis.setnxex(s, "v2", 100));
		assertEquals("v1", redis.get(s));
		assertEquals(Long.valueOf(1), redis.expire(s, 100));
		// ttl gives the remaining seconds; the range allows for time elapsed since expire.
		long ttl = redis.execute(c -> c.ttl(s));
		assertTrue(ttl > 90 && ttl <= 100);
		// expireAt takes an absolute Unix time in seconds, so now + 1000 leaves a ttl just under
		// 1000.
		int at = (int) (System.currentTimeMillis() / 1000) + 1000;
		assertEquals(Long.valueOf(1), redis.expireAt(s, at));
		ttl = redis.execute(c -> c.ttl(s));
		assertTrue(ttl > 990 && ttl <= 1000);
		redis.setex(s, "v3", 50);
		assertEquals("v3", redis.get(s));
		ttl = redis.execute(c -> c.ttl(s));
		assertTrue(ttl > 40 && ttl <= 50);
		// del returns true only when a key was actually removed.
		assertTrue(redis.del(s));
		assertFalse(redis.del(s));
		assertNull(redis.get(s));
		assertTrue(redis.setnxex(s, "v4", 30));
		assertEquals("v4", redis.get(s));
		ttl = redis.execute(c -> c.ttl(s));
		assertTrue(ttl > 20 && ttl <= 30);
		assertTrue(redis.delete(s));
		assertTrue(redis.setnx(s, "v5"));
		// A key set with setnx has no expiry, which ttl reports as -1.
		assertEquals(Long.valueOf(-1), redis.execute(c -> c.ttl(s)));

		// A missing key reads as null, not as 0.
		assertNull(redis.getAsLong(n));
		assertNull(redis.getAsInt(n));
		assertEquals(Long.valueOf(1), redis.incr(n));
		assertEquals(Long.valueOf(2), redis.incr(n));
		assertEquals(Long.valueOf(1), redis.decr(n));
		// 5000000000 is above the int range, so it is read with getAsLong; -7 fits an int.
		redis.set(n, "5000000000");
		assertEquals(Long.valueOf(5000000000L), redis.getAsLong(n));
		redis.set(n, "-7");
		assertEquals(Integer.valueOf(-7), redis.getAsInt(n));
		// delete: true when any of the keys was there, across slots too
		assertTrue(redis.delete(s, n, "j9:absent-other-slot"));
		assertFalse(redis.exists(s) || redis.exists(n));
		assertFalse(redis.delete(s, n));
	}

	@Test
	public void hashes() {
		String h = P + "h";
		assertFalse(redis.hexists(h, "f1"));
		redis.hset(h, "f1", "a");
		assertTrue(redis.hexists(h, "f1"));
		assertEquals("a", redis.hget(h, "f1"));
		Map<String, String> fields = new HashMap<>();
		fields.put("f2", "b");
		fields.put("f3", "10");
		redis.hmset(h, fields);
		// hmget keeps the requested order and returns null for a missing field.
		assertEquals(Arrays.asList("b", null, "a"), redis.hmget(h, new String[] { "f2", "none", "f1" }));
		// f3 holds "10", so an increment of 5 gives 15.
		assertEquals(Long.valueOf(15), redis.hincrBy(h, "f3", 5));
		assertEquals(Long.valueOf(3), redis.hlen(h));
		assertEquals(set("f1", "f2", "f3"), redis.hkeys(h));
		fields.put("f1", "a");
		fields.put("f3", "15");
		assertEquals(fields, redis.hgetAll(h));
		ScanResult<Map.Entry<String, String>> scan = redis.hscan(h, "0");
		// A returned cursor of "0" means the whole hash was covered in one call.
		assertEquals("0", scan.getStringCursor());
		Map<String, String> scanned = new HashMap<>();
		for (Map.Entry<String, String> e : scan.getResult()) {
			scanned.put(e.getKey(), e.getValue());
		}
		assertEquals(fields, scanned);
		assertEquals(3, redis.hscan(h, "0", new redis.clients.jedis.ScanParams().count(10)).getResult().size());
		// Only fields that existed count, so f1 and f2 give 2.
		assertEquals(Long.valueOf(2), redis.hdel(h, "f1", "f2", "none"));
		assertEquals(set("f3"), redis.hkeys(h));
	}

	@Test
	public void lists() {
		String l = P + "l";
		redis.rpush(l, "b", "c");
		// lpush inserts each value at the head in turn, so "a" then "x" gives x a b c.
		redis.lpush(l, "a", "x");
		redis.rpush(l, "x", "d", "x");
		// x a b c x d x
		assertEquals(Long.valueOf(7), redis.llen(l));
		assertEquals("a", redis.lindex(l, 1L));
		assertEquals("d", redis.lindex(l, -2L));
		// lremOne removes only the x nearest the head.
		assertTrue(redis.lremOne(l, "x"));
		assertEquals(Arrays.asList("a", "b", "c", "x", "d", "x"), redis.lrange(l, 0, -1));
		assertTrue(redis.lremAll(l, "x"));
		assertFalse(redis.lremAll(l, "x"));
		assertFalse(redis.lremOne(l, "x"));
		assertEquals(Arrays.asList("b", "c"), redis.lrange(l, 1, 2));
		// After the removals the list is a b c d, so rpop returns d and three remain.
		assertEquals("d", redis.rpop(l));
		assertEquals(Long.valueOf(3), redis.llen(l));
	}

	@Test
	public void sets() {
		String a = P + "a", b = P + "b", d = P + "d";
		assertTrue(redis.sadd(a, "1", "2", "3"));
		// sadd returns true only when at least one member was new.
		assertFalse(redis.sadd(a, "1"));
		redis.sadd(b, "2", "3", "4");
		assertEquals(Long.valueOf(3), redis.scard(a));
		assertTrue(redis.sismember(a, "1"));
		assertFalse(redis.sismember(b, "1"));
		assertEquals(set("1", "2", "3"), redis.smembers(a));
		assertEquals(set("2", "3"), redis.sinter(a, b));
		assertEquals(set("1"), redis.sdiff(a, b));
		assertEquals(Long.valueOf(2), redis.sinterstore(d, a, b));
		assertEquals(set("2", "3"), redis.smembers(d));
		// Stores b minus a, which is {4}, replacing the earlier contents of d.
		assertEquals(Long.valueOf(1), redis.sdiffstore(d, b, a));
		assertEquals(set("4"), redis.smembers(d));
		assertEquals(Long.valueOf(4), redis.sunionstore(d, a, b));
		assertEquals(set("1", "2", "3", "4"), redis.smembers(d));
		assertEquals(set("1", "2", "3", "4"), new HashSet<>(redis.sscan(d, "0").getResult()));
		assertEquals(4, redis.sscan(d, "0", new redis.clients.jedis.ScanParams().count(10)).getResult().size());
		// True because "1" was removed, although "9" was absent.
		assertTrue(redis.srem(a, "1", "9"));
		assertFalse(redis.srem(a, "9"));
		assertEquals(set("2", "3"), redis.smembers(a));
	}

	@Test
	public void sortedSets() {
		String z = P + "z";
		// The first zadd adds a new member; the second only changes its score to 2.5 and returns
		// false.
		assertTrue(redis.zadd(z, "m1", 1.5));
		assertFalse(redis.zadd(z, "m1", 2.5));
		assertEquals(Double.valueOf(2.5), redis.zscore(z, "m1"));
		Map<String, Double> members = new HashMap<>();
		members.put("m2", 5.0);
		members.put("m3", 0.5);
		members.put("m1", 3.0);
		// Only m2 and m3 are new, so the count is 2; m1's score becomes 3.0.
		assertEquals(Long.valueOf(2), redis.zadd(z, members));
		assertEquals(Long.valueOf(3), redis.zcard(z));
		// The maximum comes before the minimum; scores in [1, 10] in descending order are m2 (5.0)
		// and m1 (3.0), while m3 (0.5) is left out.
		assertEquals(Arrays.asList("m2", "m1"), Arrays.asList(redis.zrevrangeByScore(z, 10, 1).toArray()));
		assertTrue(redis.zrem(z, "m2"));
		assertFalse(redis.zrem(z, "m2"));
		assertNull(redis.zscore(z, "m2"));
		assertEquals(Long.valueOf(2), redis.zcard(z));
	}

	@Test
	public void bits() {
		String bit = P + "bit";
		assertFalse(redis.getBit(bit, 7));
		redis.setBit(bit, 7, true);
		// Offset 9 is in the second byte, so it survives clearing offset 7.
		redis.setBit(bit, 9, true);
		assertTrue(redis.getBit(bit, 7));
		assertFalse(redis.getBit(bit, 8));
		// bit 7 is the lowest bit of the first byte: 0x01
		assertEquals(1, redis.get(bit).charAt(0));
		redis.setBit(bit, 7, false);
		assertFalse(redis.getBit(bit, 7));
		assertTrue(redis.getBit(bit, 9));
	}

	@Test
	public void publishSubscribe() throws Exception {
		String channel = P + "ch";
		// subscribe blocks, so it runs on its own thread; waiting for onSubscribe before
		// publishing keeps publish from finding no subscriber.
		CountDownLatch subscribed = new CountDownLatch(1), received = new CountDownLatch(1);
		String[] message = new String[1];
		JedisPubSub subscriber = new JedisPubSub() {
			@Override
			public void onSubscribe(String ch, int count) {
				subscribed.countDown();
			}

			@Override
			public void onMessage(String ch, String msg) {
				message[0] = ch + ":" + msg;
				received.countDown();
			}
		};
		Thread thread = new Thread(() -> redis.subscribe(subscriber, channel));
		thread.start();
		assertTrue(subscribed.await(10, TimeUnit.SECONDS));
		// publish returns the number of subscribers that received the message.
		assertEquals(Long.valueOf(1), redis.publish(channel, "hello"));
		assertTrue(received.await(10, TimeUnit.SECONDS));
		assertEquals(channel + ":hello", message[0]);
		// Unsubscribing ends the blocking subscribe call, so the thread can finish, and later
		// messages reach nobody.
		subscriber.unsubscribe();
		thread.join(10000);
		assertFalse(thread.isAlive());
		assertEquals(Long.valueOf(0), redis.publish(channel, "gone"));
	}

	@Test
	public void execute() {
		String x = P + "x";
		Long appended = redis.execute((JedisCommands c) -> c.append(x, "ab"));
		// append returns the new length of the value, 2 for "ab" on an absent key.
		assertEquals(Long.valueOf(2), appended);
		assertEquals("ab", redis.execute(c -> c.get(x)));
		assertEquals("ab", redis.get(x));
	}

	@Test
	public void zzFlushDB() {
		redis.set(P + "s", "v");
		// This key has no braces, so it hashes on its whole name; checking that it is gone shows
		// flushDB is not limited to the {j9} slot.
		redis.set("j9:other-slot", "v");
		redis.flushDB();
		assertFalse(redis.exists(P + "s"));
		assertFalse(redis.exists("j9:other-slot"));
	}
}
