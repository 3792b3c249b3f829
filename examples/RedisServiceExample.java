/*
 * Runnable example that starts a Spring context, which finds RedisService by component scan and
 * gives it a single-server Redisson client. It then stores and reads back a JSON object and a
 * hash, each with a 60-second expiry, and runs a supplier under a distributed lock.
 */
import com.af.v4.system.common.redis.RedisService;

import java.util.Map;

import org.json.JSONObject;
import org.redisson.Redisson;
import org.redisson.api.RedissonClient;
import org.redisson.config.Config;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

/**
 * 调用方示例：扫描 com.af.v4.system.common.redis 并提供 RedissonClient，地址取自系统属性 redis.address
 */
@Configuration(proxyBeanMethods = false)
@ComponentScan("com.af.v4.system.common.redis")
public class RedisServiceExample {

    /**
     * Spring calls shutdown when the context closes, so the try-with-resources in main also
     * releases the Redisson connections.
     */
    @Bean(destroyMethod = "shutdown")
    public RedissonClient redissonClient() {
        Config config = new Config();
        // Without the redis.address system property, it connects to a local server on the default
        // port.
        config.useSingleServer().setAddress(System.getProperty("redis.address", "redis://127.0.0.1:6379"));
        return Redisson.create(config);
    }

    public static void main(String[] args) {
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(RedisServiceExample.class)) {
            RedisService redisService = context.getBean(RedisService.class);

            redisService.set("example:user", new JSONObject().put("name", "张三").put("age", 30), 60);
            JSONObject user = redisService.get("example:user");
            // The class name is printed to show that get returns the stored JSON type, not a
            // string.
            System.out.println("get example:user -> " + user + " (" + user.getClass().getSimpleName() + ")");

            redisService.setHash("example:hash", Map.of("city", "西安", "level", "3"), 60);
            System.out.println("getHash example:hash -> " + redisService.getHash("example:hash"));

            String result = redisService.lock("example", () -> "ran under LOCK-example");
            System.out.println("lock example -> " + result);
        }
    }
}
