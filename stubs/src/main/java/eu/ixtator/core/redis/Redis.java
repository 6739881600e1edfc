// Stand-in for the maker's core library: one pooled Redis connection. Keys are `<key>:<uuid>`
// (or `<key>` when the UUID is null); a null hash field is stored under a reserved field name and
// read back as null. close() returns the connection to the pool.
package eu.ixtator.core.redis;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import redis.clients.jedis.Jedis;

public class Redis {

    private static final String NULL_FIELD = "__global__";

    private final Jedis jedis;

    Redis(Jedis jedis) {
        this.jedis = jedis;
    }

    public void close() {
        jedis.close();
    }

    private static String key(String key, UUID uuid) {
        return uuid == null ? key : key + ":" + uuid;
    }

    private static String field(String field) {
        return field == null ? NULL_FIELD : field;
    }

    public Map<String, String> hgetAll(String key, UUID uuid) {
        Map<String, String> result = new HashMap<>();
        jedis.hgetAll(key(key, uuid)).forEach((f, v) -> result.put(NULL_FIELD.equals(f) ? null : f, v));
        return result;
    }

    // The hash, plus the string stored at `<nullKey>:<uuid>` under the null field.
    public Map<String, String> hgetAll(String key, String nullKey, UUID uuid) {
        Map<String, String> result = hgetAll(key, uuid);
        String value = jedis.get(key(nullKey, uuid));
        if (value != null)
            result.put(null, value);
        return result;
    }

    public String hget(String key, UUID uuid, String field) {
        return jedis.hget(key(key, uuid), field(field));
    }

    public String hget(String key, UUID uuid, String nullKey, String field) {
        return field == null ? jedis.get(key(nullKey, uuid)) : hget(key, uuid, field);
    }

    public void hset(String key, UUID uuid, String field, String value) {
        if (value == null)
            jedis.hdel(key(key, uuid), field(field));
        else
            jedis.hset(key(key, uuid), field(field), value);
    }

    public void hset(String key, UUID uuid, String nullKey, String field, String value) {
        if (field == null)
            set(nullKey, uuid, value);
        else
            hset(key, uuid, field, value);
    }

    // Sets the field only where it is absent; false when it already holds a value.
    public boolean hsetnx(String key, UUID uuid, String field, String value) {
        return jedis.hsetnx(key(key, uuid), field(field), value) == 1;
    }

    public boolean hsetnx(String key, UUID uuid, String nullKey, String field, String value) {
        return field == null ? jedis.setnx(key(nullKey, uuid), value) == 1 : hsetnx(key, uuid, field, value);
    }

    public void set(String key, UUID uuid, String value) {
        if (value == null)
            jedis.del(key(key, uuid));
        else
            jedis.set(key(key, uuid), value);
    }

    // Deletes the whole hash.
    public void hdel(String key, UUID uuid) {
        jedis.del(key(key, uuid));
    }

    public long incr(String key, UUID uuid) {
        return jedis.incr(key(key, uuid));
    }

    public Set<String> smembers(String key, UUID uuid) {
        return jedis.smembers(key(key, uuid));
    }

    public void sadd(String key, UUID uuid, String... members) {
        if (members != null && members.length > 0)
            jedis.sadd(key(key, uuid), members);
    }

    public long srem(String key, UUID uuid, String member) {
        return jedis.srem(key(key, uuid), member);
    }

    public List<String> hvals(String key, UUID uuid) {
        return jedis.hvals(key(key, uuid));
    }
}
