/*
 * Integration tests that run RedisService, built directly over a shared Redisson client and a
 * DistributedLockUtil, against a live server. The client is opened once for the class and shut
 * down after all tests. Each test gets a key prefix taken from its method name. After each test,
 * keys under that prefix and their LOCK- counterparts are deleted, so the tests do not see each
 * other's data.
 */
package com.af.v4.system.common.redis;

import com.af.v4.system.common.redis.exception.LockInterruptedException;
import com.af.v4.system.common.redis.exception.LockTimeoutException;
import com.af.v4.system.common.redis.utils.DistributedLockUtil;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInfo;
import org.redisson.Redisson;
import org.redisson.api.RLock;
import org.redisson.api.RedissonClient;
import org.redisson.config.Config;

import static org.junit.jupiter.api.Assertions.*;

/**
 * RedisService 与 DistributedLockUtil 对真实 redis-server 的测试，地址取自系统属性 redis.address
 */
class RedisServiceTest {
    /** 另一个线程的 id，用于模拟其他线程持有锁 */
    private static final long OTHER_THREAD_ID = -42L;

    /**
     * Shared by every test and closed in disconnect, so tests must not shut it down themselves.
     */
    private static RedissonClient client;
    private static RedisService redisService;
    private String prefix;

    @BeforeAll
    static void connect() {
        Config config = new Config();
        config.useSingleServer().setAddress(System.getProperty("redis.address", "redis://127.0.0.1:6379"));
        client = Redisson.create(config);
        redisService = new RedisService(client, new DistributedLockUtil(client));
    }

    @AfterAll
    static void disconnect() {
        client.shutdown();
    }

    @BeforeEach
    void prefix(TestInfo info) {
        // For example, the test hashOperations writes under af-redis-test:hashOperations: .
        prefix = "af-redis-test:" + info.getTestMethod().orElseThrow().getName() + ":";
    }

    @AfterEach
    void cleanUp() {
        client.getKeys().deleteByPattern(prefix + "*");
        // RedisService stores lock entries under LOCK- plus the caller's key, so these need a
        // separate pattern.
        client.getKeys().deleteByPattern("LOCK-" + prefix + "*");
    }

    @Test
    void setAndGetKeepJsonAndTimeout() throws InterruptedException {
        JSONObject object = new JSONObject().put("name", "张三").put("tags", new JSONArray().put(1));
        redisService.set(prefix + "object", object, 60);
        JSONObject readObject = redisService.get(prefix + "object");
        // similar compares content, because the value read back is a new JSONObject instance.
        assertTrue(object.similar(readObject));
        assertTrue(client.getBucket(prefix + "object").remainTimeToLive() > 0);

        JSONArray array = new JSONArray().put("a").put(new JSONObject().put("b", 2));
        redisService.set(prefix + "array", array);
        JSONArray readArray = redisService.get(prefix + "array");
        assertTrue(array.similar(readArray));
        // A remaining time of -1 means the key exists but has no expiry, which is what the
        // overload without a timeout gives.
        assertEquals(-1, client.getBucket(prefix + "array").remainTimeToLive());

        // A timeout of 0 is expected to clear any earlier expiry rather than expire the key at
        // once.
        redisService.set(prefix + "object", object, 0);
        assertEquals(-1, client.getBucket(prefix + "object").remainTimeToLive());

        // The timeout given as the string "1" is expected to be parsed as one second; the 1200 ms
        // sleep leaves 200 ms of margin before the read.
        redisService.set(prefix + "short", "text", "1");
        assertEquals("text", redisService.get(prefix + "short"));
        Thread.sleep(1200);
        assertNull(redisService.get(prefix + "short"));

        // A timeout that is not numeric must fail before anything is written, as the hasKey check
        // confirms.
        assertThrows(NumberFormatException.class, () -> redisService.set(prefix + "bad", "text", "abc"));
        assertFalse(redisService.hasKey(prefix + "bad"));
    }

    @Test
    void hashOperations() {
        String hash = prefix + "hash";
        // Writing a field first shows that setHash merges into an existing hash: "kept" survives
        // next to a and b, and the expiry is applied to the whole hash.
        redisService.setHashKey(hash, "kept", "old");
        redisService.setHash(hash, Map.of("a", "1", "b", "2"), 60);
        assertTrue(client.getMap(hash).remainTimeToLive() > 0);
        assertTrue(new JSONObject(Map.of("kept", "old", "a", "1", "b", "2")).similar(redisService.getHash(hash)));
        assertEquals("1", redisService.getHash(hash, "a"));

        assertTrue(redisService.hasHashKey(hash, "b"));
        redisService.deleteHashKey(hash, "b");
        assertFalse(redisService.hasHashKey(hash, "b"));
        // Reading a field that was deleted returns null rather than throwing.
        assertNull(redisService.getHash(hash, "b"));
    }

    @Test
    void hasKeyAndDelete() {
        assertFalse(redisService.hasKey(prefix + "key"));
        redisService.set(prefix + "key", "value");
        assertTrue(redisService.hasKey(prefix + "key"));
        redisService.delete(prefix + "key");
        assertFalse(redisService.hasKey(prefix + "key"));
    }

    @Test
    void deleteListRemovesOnlyListedKeys() {
        // This key lies outside the prefix, so cleanUp will not remove it; only deleteList does.
        long numberKey = 730194251L;
        for (String key : List.of(prefix + "a", prefix + "b", prefix + "c", prefix + "keep", String.valueOf(numberKey))) {
            redisService.set(key, "v");
        }
        redisService.deleteList(List.of(prefix + "a", prefix + "b").iterator());
        // The JSONArray mixes a string with a long, so deleteList is expected to turn each element
        // into its string form before deleting.
        redisService.deleteList(new JSONArray().put(prefix + "c").put(numberKey));

        assertFalse(redisService.hasKey(prefix + "a"));
        assertFalse(redisService.hasKey(prefix + "b"));
        assertFalse(redisService.hasKey(prefix + "c"));
        assertFalse(redisService.hasKey(String.valueOf(numberKey)));
        assertTrue(redisService.hasKey(prefix + "keep"));
    }

    @Test
    void getKeysReturnsOnlyMatchingKeys() {
        for (String key : List.of("user:1", "user:2", "order:1")) {
            redisService.set(prefix + key, "v");
        }
        Set<String> found = new HashSet<>();
        // The iterator is drained into a set because the order of keys from the server is not
        // fixed.
        redisService.getKeys(prefix + "user:*").forEachRemaining(found::add);
        assertEquals(Set.of(prefix + "user:1", prefix + "user:2"), found);
    }

    @Test
    void deleteKeysByPatternSafelyKeepsOtherKeys() {
        for (String key : List.of("user:1", "user:2", "order:1")) {
            redisService.set(prefix + key, "v");
        }
        redisService.deleteKeysByPatternSafely(prefix + "user:*");
        assertFalse(redisService.hasKey(prefix + "user:1"));
        assertFalse(redisService.hasKey(prefix + "user:2"));
        assertTrue(redisService.hasKey(prefix + "order:1"));
    }

    @Test
    void topicDeliversPublishedMessage() throws InterruptedException {
        CountDownLatch received = new CountDownLatch(1);
        AtomicReference<String> message = new AtomicReference<>();
        // The listener is registered before publishing because Redis pub/sub does not keep
        // messages for subscribers that arrive later.
        redisService.getTopic(prefix + "topic").addListener(String.class, (channel, msg) -> {
            message.set(msg);
            received.countDown();
        });
        redisService.getTopic(prefix + "topic").publish("hello");
        assertTrue(received.await(5, TimeUnit.SECONDS));
        assertEquals("hello", message.get());
        // Listeners stay on the shared client, so they are removed here.
        redisService.getTopic(prefix + "topic").removeAllListeners();
    }

    @Test
    void blockingQueueReturnsOfferedValue() throws InterruptedException {
        assertTrue(redisService.getBlockingQueue(prefix + "queue").offer("job-1"));
        // poll waits up to two seconds, so a missing value shows up as a failure instead of a
        // hang.
        assertEquals("job-1", redisService.getBlockingQueue(prefix + "queue").poll(2, TimeUnit.SECONDS));
    }

    @Test
    void lockRunsWorkAndReleasesOrFails() throws Exception {
        String key = prefix + "lock";
        // Inspects the same LOCK- key that RedisService uses, to check that the lock is released
        // after each call.
        RLock rLock = client.getLock("LOCK-" + key);
        assertEquals("done", redisService.lock(key, () -> "done"));
        assertFalse(rLock.isLocked());

        AtomicInteger runs = new AtomicInteger();
        Runnable task = runs::incrementAndGet;
        redisService.lock(key, task);
        redisService.lock(key, 1, 5, task);
        assertEquals(2, runs.get());
        assertFalse(rLock.isLocked());

        // The lock is taken for a thread id that is not the current one, so the current thread
        // cannot re-enter it and must contend as if another thread held it.
        rLock.lockAsync(10, TimeUnit.SECONDS, OTHER_THREAD_ID).get();
        // While the other owner holds the lock for 10 seconds, the call must fail and the task
        // must not run; runs stays at 2.
        assertThrows(LockTimeoutException.class, () -> redisService.lock(key, 1, 5, task));
        assertEquals(2, runs.get());

        AtomicReference<Throwable> thrown = new AtomicReference<>();
        AtomicBoolean interruptFlag = new AtomicBoolean();
        // The waiter blocks on the held lock, is interrupted after 300 ms, and is expected to
        // throw LockInterruptedException wrapping InterruptedException with the thread's interrupt
        // flag set again.
        Thread waiter = new Thread(() -> {
            try {
                redisService.lock(key, 5, 5, task);
            } catch (Throwable e) {
                thrown.set(e);
                interruptFlag.set(Thread.currentThread().isInterrupted());
            }
        });
        waiter.start();
        Thread.sleep(300);
        waiter.interrupt();
        waiter.join(5000);
        assertInstanceOf(LockInterruptedException.class, thrown.get());
        assertInstanceOf(InterruptedException.class, thrown.get().getCause());
        assertTrue(interruptFlag.get());
        assertEquals(2, runs.get());
        // Releases the lock held for the fake thread id, since no real thread owns it.
        rLock.forceUnlock();
    }

    @Test
    void syncLockWaitsForHeldLock() throws Exception {
        String key = prefix + "sync";
        // The other owner's lease lasts one second, so syncLock can only succeed after that lease
        // runs out.
        client.getLock("LOCK-" + key).lockAsync(1, TimeUnit.SECONDS, OTHER_THREAD_ID).get();
        long start = System.nanoTime();
        assertEquals("after", redisService.syncLock(key, () -> "after"));
        // More than 500 ms must pass, which shows that syncLock waited for the held lock instead
        // of failing or skipping the work.
        assertTrue(System.nanoTime() - start > TimeUnit.MILLISECONDS.toNanos(500));
        assertFalse(client.getLock("LOCK-" + key).isLocked());
    }
}
