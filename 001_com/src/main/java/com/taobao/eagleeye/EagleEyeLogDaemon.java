/*
 * Lazily starts one background thread that, once a second, calls reload on the output appender of
 * each AsyncAppender passed to watch. watch is synchronized, so only one thread is ever created,
 * and it is a daemon so it does not keep the JVM running. The loop reads the copy-on-write list
 * while watch adds to it, and sees new entries on its next pass.
 */
package com.taobao.eagleeye;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One daemon thread that, every second, reopens the log files of the watched appenders that
 * have been removed. (Each appender's worker flushes whenever its queue runs empty.)
 */
public final class EagleEyeLogDaemon {

    private static final long INTERVAL_MILLIS = 1000L;

    /**
     * Copy-on-write, so the loop walks a snapshot and watch can add entries without a
     * ConcurrentModificationException.
     */
    private static final List<AsyncAppender> WATCHED = new CopyOnWriteArrayList<AsyncAppender>();

    private static Thread daemon;

    private EagleEyeLogDaemon() {
    }

    public static synchronized AsyncAppender watch(AsyncAppender appender) {
        WATCHED.add(appender);
        if (daemon == null) {
            daemon = new Thread(new Runnable() {
                @Override
                public void run() {
                    loop();
                }
            }, "EagleEye-LogDaemon");
            daemon.setDaemon(true);
            daemon.start();
        }
        return appender;
    }

    private static void loop() {
        while (true) {
            try {
                Thread.sleep(INTERVAL_MILLIS);
                for (AsyncAppender appender : WATCHED) {
                    EagleEyeAppender output = appender.getAppender();
                    if (output != null) {
                        output.reload();
                    }
                }
            } catch (InterruptedException e) {
                // An interrupt ends the thread for good.
                return;
            } catch (Throwable t) {
                // Any other failure is logged and the loop continues. The rest of that pass is
                // skipped, and every appender is retried a second later.
                EagleEye.selfLog("[WARN] EagleEyeLogDaemon error", t);
            }
        }
    }
}
