// Stand-in for the maker's core library: a Jedis connection pool to one Redis server, checked
// with a PING when made (a failure throws Jedis's RuntimeException).
package eu.ixtator.core.redis;

import eu.ixtator.core.TaigaPlugin;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.Protocol;

public class RedisPool {

    private final JedisPool pool;

    public RedisPool(TaigaPlugin plugin, String host, int port, String password) {
        String auth = password == null || password.isEmpty() ? null : password;
        this.pool = new JedisPool(new JedisPoolConfig(), host, port, Protocol.DEFAULT_TIMEOUT, auth);
        try (Jedis jedis = pool.getResource()) {
            jedis.ping();
        } catch (RuntimeException e) {
            pool.close();
            throw e;
        }
    }

    // The name only labels the caller; every client comes from the same pool.
    public Redis getClient(String name) {
        return new Redis(pool.getResource());
    }
}
