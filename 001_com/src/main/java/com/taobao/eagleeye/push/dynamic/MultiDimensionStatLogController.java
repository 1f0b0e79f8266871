/*
 * Keeps one StatLogger per logger name and drives each through a repeating cycle. A single roller
 * thread rolls a logger at its rolling time, hands the closed slot's data to a single writer
 * thread, and schedules its own next roll. The writer formats every entry as one delimited text
 * line and publishes the batch through the MQTT client. Loggers come from createLoggerIfNotExists,
 * rolling is scheduled only while start() has set the shared running flag, and stop() shuts down
 * the roller, rolls once more, then shuts down the writer.
 */
package com.taobao.eagleeye.push.dynamic;

import com.taobao.eagleeye.EagleEye;
import com.taobao.eagleeye.EagleEyeCoreUtils;
import com.taobao.eagleeye.FastDateFormat;
import com.taobao.eagleeye.NamedThreadFactory;
import com.taobao.eagleeye.NonBlockingHashMap;
import com.taobao.eagleeye.StatEntry;
import com.taobao.eagleeye.StatEntryFunc;
import com.taobao.eagleeye.StatLogger;
import com.taobao.eagleeye.StatRollingData;
import com.taobao.eagleeye.mqtt.EagleEyeMqttClient;
import com.taobao.eagleeye.mqtt.EagleEyeMqttConfig;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class MultiDimensionStatLogController {

    /**
     * Appended as the last line of a batch (timestamp, entry delimiter, this word) only when every
     * entry fit, so a receiver can tell a complete batch from a cut one.
     */
    public static final String BARRIER = "Barrier";
    /**
     * Keyed by logger name; stop() iterates its values to roll every logger one last time.
     */
    private static final Map<String, StatLogger> statLoggers = new NonBlockingHashMap<String, StatLogger>();
    private static final ScheduledThreadPoolExecutor writerThreadPool
            = new ScheduledThreadPoolExecutor(1, new NamedThreadFactory("EagleEye-MultiDimensionStatController-writer", true));
    private static final ScheduledThreadPoolExecutor rollerThreadPool
            = new ScheduledThreadPoolExecutor(1, new NamedThreadFactory("EagleEye-MultiDimensionStatController-roller", true));
    private static final int STAT_ENTRY_COOL_DOWN_MILLIS = 200;
    private static final int MAX_QUEUE_SIZE_OF_WRITER_THREAD_POOL = 20;

    /**
     * Gates rolling: scheduleNextRollingTask does nothing while false, which ends each logger's
     * self-rescheduling chain after stop().
     */
    private static AtomicBoolean running = new AtomicBoolean(false);

    static StatLogger createLoggerIfNotExists(MultiDimensionStatLogBuilder builder) {
        final String loggerName = builder.getLoggerName();
        StatLogger statLogger = statLoggers.get(loggerName);
        if (statLogger == null) {
            synchronized (MultiDimensionStatLogController.class) {
                // Re-read under the class lock so two threads racing on the same new name create
                // and schedule only one logger, while the unlocked first read keeps ordinary
                // lookups lock-free.
                if ((statLogger = statLoggers.get(loggerName)) == null) {
                    statLogger = builder.create();
                    statLoggers.put(loggerName, statLogger);
                    // The writer pool's maximum size follows the logger count, never below 1.
                    writerThreadPool.setMaximumPoolSize(Math.max(1, statLoggers.size()));
                    scheduleNextRollingTask(statLogger);
                    EagleEye.selfLog("[INFO] created statLogger["
                            + statLogger.getLoggerName()
                            + "]: MultiDimensionStatController.class");
                }
            }
        }
        return statLogger;
    }

    /**
     * 调度 statLogger 的滚动任务。
     */
    private static void scheduleNextRollingTask(final StatLogger statLogger) {
        // A logger created while this is false gets no rolling task, and start() does not schedule
        // one later.
        if (!running.get()) {
            return;
        }
        StatLogRollingTask rollingTask = new StatLogRollingTask(statLogger);
        StatRollingData statRollingData = statLogger.getRollingData();
        try {
            long rollingTimeMillis = statRollingData.getRollingTimeMillis();
            // E.g. a rolling time 60000 ms from now gives a delayed run after 60000 ms; a delay of
            // 5 ms or less, including a rolling time already past, runs the task as soon as the
            // roller thread is free.
            long delayMillis = rollingTimeMillis - System.currentTimeMillis();
            if (delayMillis > 5) {
                rollerThreadPool.schedule(rollingTask, delayMillis, TimeUnit.MILLISECONDS);
            } else {
                if (-delayMillis > statLogger.getIntervalMillis()) {
                    rollerThreadPool.submit(rollingTask);
                } else {
                    rollerThreadPool.submit(rollingTask);
                }
            }
        } catch (Exception e) {
            EagleEye.selfLog("[ERROR] scheduleNextRollingTask error", e);
        }
    }

    /**
     * statLogger 滚动任务的包装
     */
    private static class StatLogRollingTask implements Runnable {

        final StatLogger statLogger;

        StatLogRollingTask(StatLogger statLogger) {
            this.statLogger = statLogger;
        }

        @Override
        public void run() {
            // rolling() returns the closed slot's data, which may be null and is then ignored by
            // scheduleWriteTask; rescheduling after the roll keeps one pending roll per logger.
            scheduleWriteTask(statLogger.rolling());
            scheduleNextRollingTask(statLogger);
        }
    }

    /**
     * 调度 statLogger 的写任务。
     */
    public static void scheduleWriteTask(StatRollingData statRollingData) {
        if (statRollingData == null) {
            return;
        }
        try {
            //异步写入日志
            if (writerThreadPool.getQueue().size() <= MAX_QUEUE_SIZE_OF_WRITER_THREAD_POOL) {
                StatLogWriteTask task = new StatLogWriteTask(statRollingData);
                // Runs 200 ms after the roll; stop() sleeps the same 200 ms so writes queued by
                // its final roll are due before the writer pool is shut down.
                writerThreadPool.schedule(task, STAT_ENTRY_COOL_DOWN_MILLIS, TimeUnit.MILLISECONDS);
            } else {
                EagleEye.selfLog("[ERROR] queue size of writer thread pool is full.");
            }
        } catch (Throwable t) {
            EagleEye.selfLog("[ERROR] fail to roll statLogger", t);
        }
    }

    /**
     * statLogger 写任务的包装
     */
    private static class StatLogWriteTask implements Runnable {

        final StatRollingData statRollingData;

        StatLogWriteTask(StatRollingData statRollingData) {
            this.statRollingData = statRollingData;
        }

        @Override
        public void run() {
            // Nothing is published unless some trace or service is configured and publishing is
            // enabled; the rolled data is then discarded.
            if (EagleEyeMqttConfig.traces.isEmpty() &&
                    EagleEyeMqttConfig.services.isEmpty()) {
                return;
            }
            if (!EagleEyeMqttConfig.enable) {
                return;
            }
            try {
                final StatLogger logger = statRollingData.getStatLogger();

                FastDateFormat fmt = new FastDateFormat();
                StringBuilder buffer = new StringBuilder(256);
                long timeSlot = statRollingData.getTimeSlot();
                // Every line of the batch shares this slot timestamp, formatted without
                // milliseconds.
                String timeStr = fmt.formatWithoutMs(timeSlot);

                final Set<Map.Entry<StatEntry, StatEntryFunc>> entrySet = statRollingData.getStatEntrySet();
                char entryDelimiter = logger.getEntryDelimiter();
                char keyDelimiter = logger.getKeyDelimiter();
                char valueDelimiter = logger.getValueDelimiter();
                // Only warns; all entries present are still written.
                if (entrySet.size() >= logger.getMaxEntryCount()) {
                    EagleEye.selfLog("[WARN] statLogger["
                            + logger.getLoggerName() + "] is full: size="
                            + entrySet.size() + ", max=" + logger.getMaxEntryCount());
                }
                boolean overloaded = false;
                // Each entry becomes one CRLF-terminated line of four fields split by the entry
                // delimiter: time, stat type, the key as written by StatEntry.appendTo with the
                // key delimiter, and the values as written by the function with the value
                // delimiter.
                for (Map.Entry<StatEntry, StatEntryFunc> entry : entrySet) {
                    StatEntryFunc func = entry.getValue();
                    buffer.append(timeStr).append(entryDelimiter);
                    buffer.append(func.getStatType()).append(entryDelimiter);
                    entry.getKey().appendTo(buffer, keyDelimiter);
                    buffer.append(entryDelimiter);
                    func.appendTo(buffer, valueDelimiter);
                    buffer.append("\r\n");
                    // Checked after appending, so the line that crosses MAX_SIZE stays in the
                    // buffer; the loop stops and the cut batch is still sent, only without the
                    // barrier.
                    if (buffer.length() > EagleEyeMqttClient.MAX_SIZE) {
                        overloaded = true;
                        EagleEye.selfLog("[WARN] Mqtt content is too long.");
                        break;
                    }
                }

                if (!overloaded) {
                    buffer.append(timeStr)
                            .append(entryDelimiter)
                            .append(BARRIER);
                }
                //Publish with MQTT
                EagleEyeMqttClient.send(buffer.toString());
            } catch (Throwable t) {
                EagleEye.selfLog("[WARN] fail to write statLogger", t);
            }
        }
    }

    public static void start() {
        // Only the call that flips the flag from false to true sets the policy; repeated start()
        // calls do nothing.
        boolean old = running.compareAndSet(false, true);
        if (old) {
            // Delayed rolling tasks are then not run once the roller pool is shut down.
            rollerThreadPool.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
        }
    }

    public static void stop() {
        boolean old = running.compareAndSet(true, false);
        if (old) {
            // The roller pool goes first, with 0 passed as its wait, so its pending delayed rolls
            // are dropped before the manual rolls below.
            EagleEyeCoreUtils.shutdownThreadPool(rollerThreadPool, 0);
            // The final rolls below run on this thread; running is already false, so each one's
            // scheduleNextRollingTask returns at once while its write still goes to the writer
            // pool, which is still open.
            EagleEye.selfLog("[INFO] StatLoggerController: roller ThreadPool shutdown successfully");
            // roll each logger one last time
            for (StatLogger statLogger : statLoggers.values()) {
                (new StatLogRollingTask(statLogger)).run();
            }
            //等待异步写入日志
            try {
                Thread.sleep(STAT_ENTRY_COOL_DOWN_MILLIS);
            } catch (InterruptedException e) {
                //ignore
            }
            // The writer pool is shut down last, after the final writes have become due, with 2000
            // passed as its wait.
            EagleEyeCoreUtils.shutdownThreadPool(writerThreadPool, 2000);
            EagleEye.selfLog("[INFO] StatLoggerController: writer ThreadPool shutdown successfully");
        }
    }

}
