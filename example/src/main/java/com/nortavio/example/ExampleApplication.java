/*
 * Starts the Spring Boot context, then writes the same key to the default Redis source and to the
 * "order" alias source with different values, and prints both values read back to show the two
 * stay apart.
 */
package com.nortavio.example;

import com.nortavio.redis.util.RedisUtil;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class ExampleApplication {

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
        RedisUtil.set("example:greeting", "hello from the default source");
        RedisUtil.set("order", "example:greeting", "hello from order");
        System.out.println("default: " + RedisUtil.get("example:greeting"));
        System.out.println("order: " + RedisUtil.get("order", "example:greeting"));
    }
}
