package com.cm.base.infoc.log;

/**
 * 日志输出.
 */
public final class Logger {

    /**
     * 将日志信息写到标准输出
     *
     * @param msg 日志信息
     */
    public static void log(String msg) {
        System.out.println(msg);
    }
}
