package com.ixleria.spat.memcached.example;

import com.ixleria.spat.memcached.MemcachedClient;

import java.util.Arrays;

/**
 * Starts a client from the XML config whose path is the first argument, then stores, reads,
 * counts and deletes a few values, printing each result.
 */
public class MemcachedExample {

    public static void main(String[] args) throws Exception {
        MemcachedClient client = MemcachedClient.getInstrance(args[0]);

        System.out.println("syncSet greeting: " + client.syncSet("greeting", "hello", 0, 1000));
        System.out.println("get greeting: " + client.get("greeting"));
        client.set("fruits", Arrays.asList("apple", "pear"));
        System.out.println("get fruits: " + client.get("fruits"));
        System.out.println("getsMap: " + client.getsMap(new String[] {"greeting", "fruits", "missing"}));

        client.set("visits", "10".getBytes("UTF-8"));
        System.out.println("incr visits by 5: " + client.incr("visits", 5));
        System.out.println("decr visits by 1: " + client.decr("visits", 1));

        System.out.println("syncDelete greeting: " + client.syncDelete("greeting", 1000));
        client.deletes(new String[] {"fruits", "visits"});
        System.out.println("after deletes: " + client.getsMap(new String[] {"greeting", "fruits", "visits"}));
    }
}
