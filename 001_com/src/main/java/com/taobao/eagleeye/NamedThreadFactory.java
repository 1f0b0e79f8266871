/*
 * Numbers are taken atomically from 1, so concurrent newThread calls each get a distinct name.
 * Every thread gets the daemon flag given to the constructor.
 */
package com.taobao.eagleeye;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Names its threads prefix-1, prefix-2, ...
 */
public class NamedThreadFactory implements ThreadFactory {

    private final AtomicInteger threadNumber = new AtomicInteger(1);

    private final String prefix;

    private final boolean daemon;

    public NamedThreadFactory(String prefix, boolean daemon) {
        this.prefix = prefix;
        this.daemon = daemon;
    }

    @Override
    public Thread newThread(Runnable r) {
        // For example, the prefix "EagleEye-StatLogController-roller" gives a first thread named
        // "EagleEye-StatLogController-roller-1".
        Thread t = new Thread(r, prefix + "-" + threadNumber.getAndIncrement());
        t.setDaemon(daemon);
        return t;
    }
}
