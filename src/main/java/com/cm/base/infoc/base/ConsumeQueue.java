/*
 * Hands enqueued elements to a listener on a background thread that starts only when needed.
 * enqueue adds each non-null element under the queue's lock, starts a consumer thread if none is
 * running, and notifies it. The consumer waits 3 s on its first start only, then polls elements
 * under the lock and calls the listener outside it. If the queue stays empty for waitTimeout, or
 * the wait is interrupted, it clears consumerThread and exits, and the next enqueue starts a new
 * thread.
 */
package com.cm.base.infoc.base;

import com.cm.base.infoc.log.Logger;
import java.util.LinkedList;
import java.util.Queue;

/**
 * 通用队列.<br>
 * 元素放入队列后由后台线程逐个交给 {@link Listener} 处理；队列空闲超过 waitTimeout 后线程结束，再次 enqueue 时重新启动。
 */
public final class ConsumeQueue<E> {
    /**
     * Idle time in milliseconds (17 × 1000 = 17000) before the consumer thread exits.
     */
    int waitTimeout = 17 * 1000;
    /**
     * Cleared by the first thread, so later restarts skip the 3 s delay.
     */
    boolean firstRun = true;
    final Listener<E> listener;
    Thread consumerThread = null;
    final Queue<E> queue = new LinkedList<>();

    ConsumeQueue(QueueBuilder<E> builder) {
        listener = builder.listener;
    }

    public final void enqueue(E e) {
        if (null == e) {
            return;
        }
        synchronized (queue) {
            queue.offer(e);
            //消费队列线程
            if (null == consumerThread) {
                // consumerThread is set here and cleared in the loop only while holding queue's
                // lock, so enqueue cannot see a thread that has already decided to exit.
                consumerThread = new Thread() {
                    public void run() {
                        Logger.log("创建消费队列线程");
                        if (firstRun) { // 第一次延时3S进入
                            firstRun = false;
                            try {
                                Thread.sleep(3 * 1000); // 3 s
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        E e;
                        for (; ; ) {
                            synchronized (queue) {
                                if (queue.isEmpty()) { //为空，等待waitTimeout
                                    try {
                                        queue.wait(waitTimeout);
                                        if (queue.isEmpty()) { //waitTimeout后还为空，结束线程，并将consumerThread标记为null，重新enqueue可以启动线程
                                            consumerThread = null;
                                            break;
                                        }
                                    } catch (InterruptedException e2) {
                                        //异常，结束线程，并将consumerThread标记为null，重新enqueue可以启动线程
                                        consumerThread = null;
                                        break;
                                    }
                                }
                                e = queue.poll();
                            }
                            // The listener runs outside the lock, so enqueue is not blocked while
                            // an element is handled; with a null listener, polled elements are
                            // dropped.
                            if (null != listener) {
                                try {
                                    listener.accept(e);  //交给监听者处理
                                } catch (RuntimeException e2) {
                                    //监听者抛出异常，不结束线程，继续处理后面的元素
                                    e2.printStackTrace();
                                }
                            }
                        }
                    }
                };
                consumerThread.start();
            }
            // Wakes the consumer if it is inside queue.wait; if it is busy, the element waits in
            // the queue.
            queue.notify();
        }
    }

    public interface Listener<I> {
        /**
         * 接受移除的数据
         *
         * @param i 移除的数据
         */
        void accept(I i);
    }

    static final class QueueBuilder<E> {

        Listener<E> listener = null;

    }
}
