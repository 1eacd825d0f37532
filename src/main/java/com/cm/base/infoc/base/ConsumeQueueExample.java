/*
 * Reads standard input line by line until the stream ends, and puts each line into a ConsumeQueue
 * whose listener prints it to standard output.
 */
package com.cm.base.infoc.base;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * 示例：将标准输入的每一行放入 {@link ConsumeQueue}，由监听者逐个打印。
 */
public final class ConsumeQueueExample {

    public static void main(String[] args) throws IOException {
        ConsumeQueue.QueueBuilder<String> builder = new ConsumeQueue.QueueBuilder<>();
        builder.listener = System.out::println;
        ConsumeQueue<String> queue = new ConsumeQueue<>(builder);
        BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
        String line;
        // readLine returns null at end of input, which ends the loop.
        while (null != (line = reader.readLine())) {
            queue.enqueue(line);
        }
    }
}
