package com.norvatia.ml.wrapper.redis;

import java.util.HashSet;
import java.util.Set;

import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.JedisCluster;

/**
 * The Redis cluster that models are kept in. Its nodes are the setting ml.redis.nodes (a system
 * property, comma-separated host:port), by default 127.0.0.1:7000.
 */
public final class Redis {

    private static JedisCluster cluster;

    private Redis() {
    }

    public static synchronized JedisCluster getCluster() {
        if (cluster == null) {
            Set<HostAndPort> nodes = new HashSet<>();
            for (String node : System.getProperty("ml.redis.nodes", "127.0.0.1:7000").split(",")) {
                nodes.add(HostAndPort.from(node.trim()));
            }
            cluster = new JedisCluster(nodes);
        }
        return cluster;
    }
}
