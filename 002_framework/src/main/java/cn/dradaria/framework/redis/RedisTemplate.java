/*
 * Declares the Redis operations the framework offers: plain values and counters, hashes, lists,
 * sets, sorted sets, bitmaps, expiry and publish/subscribe. A command with no method here goes
 * through execute. execute takes a JedisCommand, whose action receives a Jedis JedisCommands
 * object; execute returns that callback's type T and may throw JedisException. The hscan and sscan
 * overloads are cursor based, so each ScanResult carries the cursor for the next call.
 */
package cn.dradaria.framework.redis;

import java.util.List;
import java.util.Map;
import java.util.Set;

import redis.clients.jedis.JedisCommands;
import redis.clients.jedis.JedisPubSub;
import redis.clients.jedis.ScanParams;
import redis.clients.jedis.ScanResult;
import redis.clients.jedis.exceptions.JedisException;

public interface RedisTemplate {

  Boolean delete(String... keys);

  void flushDB();

  boolean exists(final String key);

  Long expire(final String key, final int seconds);

  String get(final String key);

  Long getAsLong(final String key);

  Integer getAsInt(final String key);

  void set(final String key, final String value);

  void setex(final String key, final String value, final int seconds);

  Boolean setnx(final String key, final String value);

  Boolean setnxex(final String key, final String value, final int seconds);

  Long incr(final String key);

  Long decr(final String key);

  String hget(final String key, final String field);

  boolean hexists(final String key, final String field);

  void hset(final String key, final String field, final String value);

  List<String> hmget(final String key, final String[] fields);

  void hmset(final String key, final Map<String, String> hash);

  Long hincrBy(final String key, final String field, final long value);

  Long hdel(final String key, String... fields);

  Set<String> hkeys(final String key);

  Map<String, String> hgetAll(final String key);

  /**
   * Follows the Redis SCAN cursor convention: start with cursor "0" and pass each returned cursor
   * back in until "0" comes back again.
   */
  ScanResult<Map.Entry<String, String>> hscan(final String key, final String cursor);

  /**
   * params can add a MATCH pattern or a COUNT hint to each scan step.
   */
  ScanResult<Map.Entry<String, String>> hscan(final String key, final String cursor,
          final ScanParams params);

  void lpush(final String key, final String... values);

  void rpush(final String key, final String... values);

  String rpop(final String key);

  Long llen(final String key);

  String lindex(final String key, final Long index);

  Boolean lremOne(final String key, final String value);

  Boolean lremAll(final String key, final String value);

  List<String> lrange(String key, long start, long stop);

  Set<String> sinter(final String... keys);

  Long sinterstore(final String destination, final String... keys);

  Boolean sadd(String key, String... members);

  Long scard(String key);

  ScanResult<String> sscan(String key, String cursor, ScanParams params);

  Set<String> sdiff(final String... keys);

  Long sdiffstore(final String destination, final String... keys);

  Boolean sismember(String key, String member);

  Set<String> smembers(String key);

  Boolean srem(String key, String... members);

  ScanResult<String> sscan(String key, String cursor);

  Long sunionstore(final String destination, final String... keys);

  Boolean zadd(String key, String member, double score);

  /**
   * Adds several members in one call, with each map entry giving a member and its score.
   */
  Long zadd(String key, Map<String, Double> scoreMembers);

  Boolean zrem(String key, String member);

  Double zscore(String key, String member);

  Long zcard(String key);

  Long publish(String channel, String message);

  void subscribe(JedisPubSub subscriber, String... channels);

  // 某些redis命令还没有封装，使用此方法执行
  <T> T execute(JedisCommand<T> command) throws JedisException;

  /**
   * Callback for execute: action runs commands against the JedisCommands it is given, and its type
   * T is the type execute returns.
   */
  public interface JedisCommand<T> {
    T action(JedisCommands jedisCommands);
  }

  Long expireAt(String key, int unixTime);

  void setBit(String key, long offset, boolean value);

  boolean getBit(String key, long offset);

  Set<String> zrevrangeByScore(String key, final double max, final double min);

  Boolean del(String key);

  Long hlen(String hashName);
}
