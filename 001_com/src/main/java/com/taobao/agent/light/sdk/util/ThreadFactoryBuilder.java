package com.taobao.agent.light.sdk.util;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Builds a thread factory whose threads are named by a format with one %d, the thread's number.
 */
public class ThreadFactoryBuilder {

    private String nameFormat = "thread-%d";

    public ThreadFactoryBuilder setNameFormat(String nameFormat) {
        this.nameFormat = nameFormat;
        return this;
    }

    public ThreadFactory build() {
        final String format = nameFormat;
        final AtomicInteger count = new AtomicInteger(0);
        return r -> new Thread(r, String.format(format, count.getAndIncrement()));
    }
}
