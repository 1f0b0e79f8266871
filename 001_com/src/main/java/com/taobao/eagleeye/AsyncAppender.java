package com.taobao.eagleeye;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Queues contexts and encodes them to its appender on a worker thread of its own, so callers
 * never wait on disk. The appender is flushed whenever the queue runs empty.
 */
public class AsyncAppender {

    private static final BaseContext FLUSH = new BaseContext(null, null);

    private final BlockingQueue<BaseContext> queue;

    /**
     * A context is dropped when no more than this many free places are left in the queue.
     */
    private final int discardingThreshold;

    private EagleEyeAppender appender;

    private BaseContextEncoder encoder;

    private Thread worker;

    private volatile boolean running;

    public AsyncAppender(int queueSize, int discardingThreshold) {
        this.queue = new ArrayBlockingQueue<BaseContext>(queueSize);
        this.discardingThreshold = discardingThreshold;
    }

    public synchronized void start(EagleEyeAppender appender, BaseContextEncoder encoder, String threadName) {
        if (running) {
            return;
        }
        this.appender = appender;
        this.encoder = encoder;
        this.running = true;
        this.worker = new Thread(new Runnable() {
            @Override
            public void run() {
                work();
            }
        }, threadName);
        this.worker.setDaemon(true);
        this.worker.start();
    }

    private void work() {
        while (running || !queue.isEmpty()) {
            try {
                BaseContext ctx = queue.poll(1, TimeUnit.SECONDS);
                if (ctx != null && ctx != FLUSH) {
                    encoder.encode(ctx, appender);
                }
                if (queue.isEmpty()) {
                    appender.flush();
                }
            } catch (InterruptedException e) {
                running = false;
            } catch (Throwable t) {
                EagleEye.selfLog("[ERROR] fail to write log to " + appender.getOutputLocation(), t);
            }
        }
        appender.flush();
    }

    /**
     * False when the context was dropped because the queue is full.
     */
    public boolean append(BaseContext ctx) {
        return queue.remainingCapacity() > discardingThreshold && queue.offer(ctx);
    }

    /**
     * Asks the worker to write out what is queued now.
     */
    public void flush() {
        queue.offer(FLUSH);
    }

    public EagleEyeAppender getAppender() {
        return appender;
    }
}
