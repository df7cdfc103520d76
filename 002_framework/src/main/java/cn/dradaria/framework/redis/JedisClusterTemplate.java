/*
 * Implements the RedisTemplate interface on top of a JedisCluster, with one cluster call for each
 * operation. Most methods pass their arguments through and return the Redis reply. Others turn
 * integer replies into booleans, or parse string values into numbers. Two work around cluster
 * limits: delete removes its keys one at a time, and flushDB visits every node through its own
 * pool. execute hands the cluster itself to a caller's callback.
 */
package cn.dradaria.framework.redis;

import java.util.List;
import java.util.Map;
import java.util.Set;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisCluster;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPubSub;
import redis.clients.jedis.ScanParams;
import redis.clients.jedis.ScanResult;
import redis.clients.jedis.exceptions.JedisException;

/**
 * RedisTemplate over a JedisCluster: each method runs its Redis command on the cluster.
 */
public class JedisClusterTemplate implements RedisTemplate {

  private final JedisCluster jedisCluster;

  public JedisClusterTemplate(JedisCluster jedisCluster) {
    this.jedisCluster = jedisCluster;
  }

  /**
   * The keys are removed one by one, since a cluster refuses a multi-key DEL across slots. True
   * when at least one key was removed.
   */
  @Override
  public Boolean delete(String... keys) {
    // Sums the per-key replies: for keys a and b where only a exists, removed is 1 and the result
    // is true. An empty key list gives false.
    long removed = 0;
    for (String key : keys) {
      removed += jedisCluster.del(key);
    }
    return removed > 0;
  }

  /**
   * Flushes the database of every master node; replicas follow their masters.
   */
  @Override
  public void flushDB() {
    // Each known node has its own pool, and every borrowed connection is closed in finally, which
    // returns it to the pool even when INFO or FLUSHDB fails.
    for (JedisPool pool : jedisCluster.getClusterNodes().values()) {
      Jedis jedis = pool.getResource();
      try {
        // Only nodes whose INFO replication text reports a master role are flushed; a replica node
        // is skipped.
        if (jedis.info("replication").contains("role:master")) {
          jedis.flushDB();
        }
      } finally {
        jedis.close();
      }
    }
  }

  @Override
  public boolean exists(String key) {
    return jedisCluster.exists(key);
  }

  @Override
  public Long expire(String key, int seconds) {
    return jedisCluster.expire(key, seconds);
  }

  @Override
  public String get(String key) {
    return jedisCluster.get(key);
  }

  @Override
  public Long getAsLong(String key) {
    String value = jedisCluster.get(key);
    // A missing key gives null; a value that is not a whole number throws NumberFormatException.
    return value == null ? null : Long.valueOf(value);
  }

  @Override
  public Integer getAsInt(String key) {
    String value = jedisCluster.get(key);
    // Same as getAsLong, but a value outside the int range also throws NumberFormatException.
    return value == null ? null : Integer.valueOf(value);
  }

  @Override
  public void set(String key, String value) {
    jedisCluster.set(key, value);
  }

  @Override
  public void setex(String key, String value, int seconds) {
    // The arguments are reordered: this interface takes the value before the seconds, Jedis takes
    // the seconds first.
    jedisCluster.setex(key, seconds, value);
  }

  @Override
  public Boolean setnx(String key, String value) {
    // SETNX replies 1 when the key was set and 0 when it already existed.
    return jedisCluster.setnx(key, value) == 1;
  }

  /**
   * SET key value NX EX seconds: true when the key was set.
   */
  @Override
  public Boolean setnxex(String key, String value, int seconds) {
    // When the key already exists, SET with NX replies with null rather than "OK", so comparing
    // from the literal side gives false with no null check.
    return "OK".equals(jedisCluster.set(key, value, "NX", "EX", seconds));
  }

  @Override
  public Long incr(String key) {
    return jedisCluster.incr(key);
  }

  @Override
  public Long decr(String key) {
    return jedisCluster.decr(key);
  }

  @Override
  public String hget(String key, String field) {
    return jedisCluster.hget(key, field);
  }

  @Override
  public boolean hexists(String key, String field) {
    return jedisCluster.hexists(key, field);
  }

  @Override
  public void hset(String key, String field, String value) {
    jedisCluster.hset(key, field, value);
  }

  @Override
  public List<String> hmget(String key, String[] fields) {
    return jedisCluster.hmget(key, fields);
  }

  @Override
  public void hmset(String key, Map<String, String> hash) {
    jedisCluster.hmset(key, hash);
  }

  @Override
  public Long hincrBy(String key, String field, long value) {
    return jedisCluster.hincrBy(key, field, value);
  }

  @Override
  public Long hdel(String key, String... fields) {
    return jedisCluster.hdel(key, fields);
  }

  @Override
  public Set<String> hkeys(String key) {
    return jedisCluster.hkeys(key);
  }

  @Override
  public Map<String, String> hgetAll(String key) {
    return jedisCluster.hgetAll(key);
  }

  @Override
  public ScanResult<Map.Entry<String, String>> hscan(String key, String cursor) {
    return jedisCluster.hscan(key, cursor);
  }

  @Override
  public ScanResult<Map.Entry<String, String>> hscan(String key, String cursor, ScanParams params) {
    return jedisCluster.hscan(key, cursor, params);
  }

  @Override
  public void lpush(String key, String... values) {
    jedisCluster.lpush(key, values);
  }

  @Override
  public void rpush(String key, String... values) {
    jedisCluster.rpush(key, values);
  }

  @Override
  public String rpop(String key) {
    return jedisCluster.rpop(key);
  }

  @Override
  public Long llen(String key) {
    return jedisCluster.llen(key);
  }

  @Override
  public String lindex(String key, Long index) {
    return jedisCluster.lindex(key, index);
  }

  /**
   * LREM with count 1: removes the first occurrence.
   */
  @Override
  public Boolean lremOne(String key, String value) {
    // LREM replies with the number removed, so a missing key or value gives false.
    return jedisCluster.lrem(key, 1, value) > 0;
  }

  /**
   * LREM with count 0: removes every occurrence.
   */
  @Override
  public Boolean lremAll(String key, String value) {
    // True when at least one copy was removed.
    return jedisCluster.lrem(key, 0, value) > 0;
  }

  @Override
  public List<String> lrange(String key, long start, long stop) {
    return jedisCluster.lrange(key, start, stop);
  }

  @Override
  public Set<String> sinter(String... keys) {
    // As with DEL, the cluster requires every key here to hash to the same slot.
    return jedisCluster.sinter(keys);
  }

  @Override
  public Long sinterstore(String destination, String... keys) {
    return jedisCluster.sinterstore(destination, keys);
  }

  @Override
  public Boolean sadd(String key, String... members) {
    // True only when at least one member was new; members already present count as zero.
    return jedisCluster.sadd(key, members) > 0;
  }

  @Override
  public Long scard(String key) {
    return jedisCluster.scard(key);
  }

  @Override
  public ScanResult<String> sscan(String key, String cursor, ScanParams params) {
    return jedisCluster.sscan(key, cursor, params);
  }

  @Override
  public Set<String> sdiff(String... keys) {
    return jedisCluster.sdiff(keys);
  }

  @Override
  public Long sdiffstore(String destination, String... keys) {
    return jedisCluster.sdiffstore(destination, keys);
  }

  @Override
  public Boolean sismember(String key, String member) {
    return jedisCluster.sismember(key, member);
  }

  @Override
  public Set<String> smembers(String key) {
    return jedisCluster.smembers(key);
  }

  @Override
  public Boolean srem(String key, String... members) {
    // True when at least one given member was present and removed.
    return jedisCluster.srem(key, members) > 0;
  }

  @Override
  public ScanResult<String> sscan(String key, String cursor) {
    return jedisCluster.sscan(key, cursor);
  }

  @Override
  public Long sunionstore(String destination, String... keys) {
    return jedisCluster.sunionstore(destination, keys);
  }

  @Override
  public Boolean zadd(String key, String member, double score) {
    // ZADD replies 1 only for a new member, so changing the score of an existing member gives
    // false.
    return jedisCluster.zadd(key, score, member) == 1;
  }

  @Override
  public Long zadd(String key, Map<String, Double> scoreMembers) {
    return jedisCluster.zadd(key, scoreMembers);
  }

  @Override
  public Boolean zrem(String key, String member) {
    // True when the member was present and removed.
    return jedisCluster.zrem(key, member) > 0;
  }

  @Override
  public Double zscore(String key, String member) {
    return jedisCluster.zscore(key, member);
  }

  @Override
  public Long zcard(String key) {
    return jedisCluster.zcard(key);
  }

  @Override
  public Long publish(String channel, String message) {
    return jedisCluster.publish(channel, message);
  }

  @Override
  public void subscribe(JedisPubSub subscriber, String... channels) {
    // This call blocks the calling thread until the subscriber unsubscribes.
    jedisCluster.subscribe(subscriber, channels);
  }

  /**
   * Hands the JedisCluster, which is a JedisCommands, to the callback.
   */
  @Override
  public <T> T execute(JedisCommand<T> command) throws JedisException {
    return command.action(jedisCluster);
  }

  @Override
  public Long expireAt(String key, int unixTime) {
    // unixTime is in seconds since the epoch, not milliseconds.
    return jedisCluster.expireAt(key, unixTime);
  }

  @Override
  public void setBit(String key, long offset, boolean value) {
    jedisCluster.setbit(key, offset, value);
  }

  @Override
  public boolean getBit(String key, long offset) {
    return jedisCluster.getbit(key, offset);
  }

  @Override
  public Set<String> zrevrangeByScore(String key, double max, double min) {
    // Takes the upper bound first and returns members from the highest score down.
    return jedisCluster.zrevrangeByScore(key, max, min);
  }

  @Override
  public Boolean del(String key) {
    // True only when the key existed and was removed.
    return jedisCluster.del(key) == 1;
  }

  @Override
  public Long hlen(String hashName) {
    return jedisCluster.hlen(hashName);
  }
}
