/*
 * Tests ConsumeQueue through queues built by the builder, whose listener records each element and
 * the thread that handled it. The tests expect in-order delivery on a separate thread after a wait
 * of at least three seconds. They also expect a throwing listener not to stop later elements, and
 * null to be ignored. An idle consumer should end and clear its thread field, and with no listener
 * elements should be dropped.
 */
package com.cm.base.infoc.base;

import static org.junit.Assert.*;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.Test;

public class ConsumeQueueTest {
    /**
     * Filled by the consumer thread and read by the test thread, so polls with timeouts let tests
     * wait for asynchronous delivery.
     */
    final BlockingQueue<String> received = new LinkedBlockingQueue<>();
    final BlockingQueue<Thread> threads = new LinkedBlockingQueue<>();

    ConsumeQueue<String> queue(ConsumeQueue.Listener<String> listener) {
        ConsumeQueue.QueueBuilder<String> builder = new ConsumeQueue.QueueBuilder<>();
        builder.listener = listener;
        return new ConsumeQueue<>(builder);
    }

    /** 记录处理线程和元素的队列 */
    ConsumeQueue<String> recordingQueue() {
        return queue(i -> {
            threads.add(Thread.currentThread());
            received.add(i);
        });
    }

    @Test
    public void handsElementsOnInOrderOnItsOwnThreadAfterFirstWait() throws Exception {
        ConsumeQueue<String> q = recordingQueue();
        long start = System.nanoTime();
        q.enqueue("a");
        q.enqueue("b");
        q.enqueue("c");
        assertEquals("a", received.poll(5, TimeUnit.SECONDS));
        // At least 3000 ms must pass between the first enqueue and the delivery of "a".
        assertTrue(TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start) >= 3000);
        assertEquals("b", received.poll(1, TimeUnit.SECONDS));
        assertEquals("c", received.poll(1, TimeUnit.SECONDS));
        assertNotSame(Thread.currentThread(), threads.take());
    }

    @Test
    public void keepsHandlingAfterListenerThrows() throws Exception {
        ConsumeQueue<String> q = queue(i -> {
            if ("a".equals(i)) {
                throw new IllegalStateException(i);
            }
            received.add(i);
        });
        q.enqueue("a");
        q.enqueue("b");
        // This passes only if the exception thrown for "a" did not stop "b" from being handled.
        assertEquals("b", received.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void ignoresNull() {
        ConsumeQueue<String> q = recordingQueue();
        q.enqueue(null);
        assertTrue(q.queue.isEmpty());
        assertNull(q.consumerThread);
    }

    @Test
    public void restartsWithoutWaitAfterIdleTimeout() throws Exception {
        ConsumeQueue<String> q = recordingQueue();
        // Setting a 200 ms idle timeout lets the consumer thread exit well inside the 2000 ms
        // join.
        q.waitTimeout = 200;
        q.enqueue("a");
        assertEquals("a", received.poll(5, TimeUnit.SECONDS));
        Thread first = threads.take();
        first.join(2000);
        assertFalse(first.isAlive());
        assertNull(q.consumerThread);
        // 新线程不再延时3S
        q.enqueue("b");
        assertEquals("b", received.poll(1, TimeUnit.SECONDS));
    }

    @Test
    public void dropsElementsWithoutListener() throws Exception {
        ConsumeQueue<String> q = queue(null);
        q.waitTimeout = 200;
        q.enqueue("a");
        q.enqueue("b");
        // The thread is read right after enqueueing, while it is expected to still run.
        Thread consumer = q.consumerThread;
        consumer.join(5000);
        assertFalse(consumer.isAlive());
        assertTrue(q.queue.isEmpty());
        assertNull(q.consumerThread);
    }
}
