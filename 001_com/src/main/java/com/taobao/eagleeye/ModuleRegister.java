/*
 * Brings up the EagleEye add-on modules at startup and stops the shared scheduler and stat log at
 * shutdown. init first routes library logging into EagleEye's self log and starts the stat log
 * controller. It then registers file-backed store handlers, stat handlers and a snapshot observer
 * for JStack Plus and ELog, but only if a system property allows it. Last, it starts the schedule
 * task service and adds a context listener that forwards trace events to the trace observer. Each
 * module step catches every Throwable and only logs it, so a failing module does not stop the
 * later steps.
 */
package com.taobao.eagleeye;

import com.alibaba.apm.common.log.SimpleLogger;
import com.alibaba.apm.common.schedule.EagleEyeScheduleTaskService;
import com.alibaba.apm.common.stat.EagleEyeStatServer;
import com.alibaba.apm.common.store.EagleEyeStoreServer;
import com.alibaba.apm.common.store.StoreHandler;
import com.alibaba.apm.common.trace.EagleEyeTraceObserver;
import com.alibaba.apm.elog.ELogInitializer;
import com.alibaba.apm.jstackplus.JStackPlusInitializer;
import com.alibaba.apm.jstackplus.observable.JStackPlusObservable;
import com.alibaba.apm.jstackplus.observable.JStackPlusObserver;
import com.alibaba.apm.stat.SimpleStatHandler;
import com.alibaba.metrics.Compass;
import com.alibaba.metrics.MetricLevel;
import com.alibaba.metrics.MetricManager;
import com.alibaba.metrics.MetricName;
import com.alibaba.metrics.ReservoirType;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class ModuleRegister {


    /**
     * 模块初始化
     */
    public static void init() {

        // step 0: 设置Logger实现
        com.alibaba.apm.common.log.TraceLogger.setSimpleLogger(new EagleEyeSimpleLog());

        // step 1: 启动统计日志
        com.alibaba.apm.stat.StatLogController.start();


        // Only a case-insensitive "true" enables JStack Plus and ELog, and the default is "true";
        // any other value, such as "yes" or "1", skips both and goes straight to initCommon.
        String enableAdditionalFunction = System.getProperty("ENABLE.EAGLEEYE.ADDITIONAL.FUNC", "true");
        if ("true".equalsIgnoreCase(enableAdditionalFunction)) {
            // step 2: JStack Plus
            initJStackPlus();

            // step 3: ELog
            initELog();
        }

        // step 4: ScheduleTaskService
        initCommon();
    }

    public static void shutdown() {
        shutdownCommon();
    }

    /**
     * Each key is both the store handler's name and the base of its log file name, so
     * "jstack-plus" writes to EAGLEEYE_LOG_DIR + "jstack-plus.log".
     */
    private static final String JSTACK_PLUS_SNAPSHOT_KEY = "jstack-plus";

    private static final String JSTACK_PLUS_THREAD_STAT_KEY = "stat-thread-stat";

    private static final String JSTACK_PLUS_STATUS_KEY = "jstack-plus-status";

    /**
     * Passed only to the thread-stat SimpleStatHandler, together with the stat key.
     */
    private static final char THREAD_STAT_KEY_DELIMITER = '@';

    /**
     * 初始化JStack-Plus模块
     */
    private static void initJStackPlus() {

        // All three handlers are built before any is registered. Building a handler already starts
        // its async appender, so an exception on the second handler leaves the first appender
        // running but unregistered.
        try {
            EagleEyeSimpleStoreHandler snapshotStore = new EagleEyeSimpleStoreHandler(JSTACK_PLUS_SNAPSHOT_KEY);
            EagleEyeSimpleStoreHandler statStore = new EagleEyeSimpleStoreHandler(JSTACK_PLUS_THREAD_STAT_KEY);
            EagleEyeSimpleStoreHandler statusStore = new EagleEyeSimpleStoreHandler(JSTACK_PLUS_STATUS_KEY);


           /*
            * step 1: 注册Store
            */
            // jstack-plus 快照日志
            EagleEyeStoreServer.getInstance().addStoreHandler(snapshotStore);
            // jstack-plus 当前Thread统计日志
            EagleEyeStoreServer.getInstance().addStoreHandler(statStore);
            // jstack-plus 当前状态日志
            EagleEyeStoreServer.getInstance().addStoreHandler(statusStore);

           /*
            * step 2: 注册Stat（统计当前Thread的非阻塞、阻塞时间，不允许设置，一律开启）
            */
            SimpleStatHandler simpleStatHandler = new SimpleStatHandler(JSTACK_PLUS_THREAD_STAT_KEY, statStore, THREAD_STAT_KEY_DELIMITER);
            // The stat handler writes through the same statStore instance that was registered just
            // above, so thread stats end up in the "stat-thread-stat" file.
            EagleEyeStatServer.getInstance().addStatHandler(simpleStatHandler);


           /*
            * step 3: 注册Observer
            */
            JStackPlusObservable.getSingleton().registObserver(new EagleEyeJStackPlusObserver());

            // The module is initialized only after its stores, stat handler and observer are
            // registered, so its output and snapshot callbacks have somewhere to go.
            JStackPlusInitializer.getInstance().initEagleEye();

        } catch (Throwable t) {
            EagleEye.selfLog("[ERROR] fail to start JStack Plus", t);
        }

    }


    private static final String ELOG_DETAIL_KEY = "elog-detail";

    private static final String ELOG_STAT_KEY = "stat-elog-stat";

    private static void initELog() {
        try {

            // The detail file size can be overridden by property; the default is 10 * 1024 * 1024
            // = 10485760 bytes, the same size the one-argument handler constructor uses.
            long maxFileSize = EagleEyeCoreUtils.getSystemPropertyForLong("EAGLEEYE.ELOG.DETAIL.FILESIZE", 10 * 1024 * 1024);
            EagleEyeSimpleStoreHandler detailStore = new EagleEyeSimpleStoreHandler(ELOG_DETAIL_KEY, maxFileSize);
            EagleEyeSimpleStoreHandler statStore = new EagleEyeSimpleStoreHandler(ELOG_STAT_KEY);

            // 注册到Store
            EagleEyeStoreServer.getInstance().addStoreHandler(detailStore);
            EagleEyeStoreServer.getInstance().addStoreHandler(statStore);

            // 注册到Stat
            SimpleStatHandler simpleStatHandler = new SimpleStatHandler(ELOG_STAT_KEY, statStore);
            // The ELog stat handler gets no delimiter, unlike the JStack Plus thread-stat handler.
            EagleEyeStatServer.getInstance().addStatHandler(simpleStatHandler);

            // As with JStack Plus, initialization comes last, after both stores and the stat
            // handler are in place.
            ELogInitializer.getInstance().initEagleEye();
        } catch (Throwable t) {
            EagleEye.selfLog("[ERROR] fail to start ELog", t);
        }
    }


    /**
     * Runs whether or not the add-on modules are enabled. If the scheduler start throws, the
     * listener registration that follows is skipped as well.
     */
    private static void initCommon() {

        try {

            EagleEyeScheduleTaskService.getInstance().start();

            // 此处添加ContextListener的实现
            EagleEyeContextListenerController.addListener(EagleEyeSimpleContextListener.getInstance());

        } catch (Throwable t) {
            EagleEye.selfLog("[ERROR] fail to start ScheduleTaskService'", t);
        }
    }

    /**
     * The scheduler is stopped before the stat log. If the first stop throws, the stat log is not
     * stopped.
     */
    private static void shutdownCommon() {
        try {
            EagleEyeScheduleTaskService.getInstance().stop();
            com.alibaba.apm.stat.StatLogController.stop();
        } catch (Throwable t) {
            EagleEye.selfLog("[ERROR] fail to stop ScheduleTaskService'", t);
        }
    }


    /**
     * Adapts the library's SimpleLogger to EagleEye.selfLog by adding an "[INFO] " or "[WARN] "
     * prefix. A null throwable selects the selfLog overload that takes only a message.
     */
    static class EagleEyeSimpleLog implements SimpleLogger {

        @Override
        public void info(String message, Throwable throwable) {
            if (throwable == null) {
                EagleEye.selfLog("[INFO] " + message);
            } else {
                EagleEye.selfLog("[INFO] " + message, throwable);
            }
        }

        @Override
        public void warn(String message, Throwable throwable) {
            if (throwable == null) {
                EagleEye.selfLog("[WARN] " + message);
            } else {
                EagleEye.selfLog("[WARN] " + message, throwable);
            }
        }
    }

    /**
     * 此处添加ContextListener的实现
     */
    static class EagleEyeSimpleContextListener extends EagleEyeContextListener {


        /**
         * Eagerly created singleton; getInstance always returns this same listener, which
         * initCommon registers.
         */
        private final static EagleEyeSimpleContextListener INSTANCE = new EagleEyeSimpleContextListener();

        private EagleEyeSimpleContextListener() {
            // Listener priority 50, set in the private constructor; ResampleDumpInterceptor uses
            // 400.
            this.priority = 50;
        }

        public static EagleEyeSimpleContextListener getInstance() {
            return INSTANCE;
        }

        /**
         * Starting a trace and receiving an RPC both map to afterServerRecv, and ending a trace
         * and sending an RPC response both map to afterServerSend.
         */
        private final static EagleEyeTraceObserver OBSERVER = EagleEyeTraceObserver.getInstance();

        @Override
        public void afterStartTrace(RpcContext_inner ctx) {
            OBSERVER.afterServerRecv(ctx);
        }

        @Override
        public void afterEndTrace(RpcContext_inner ctx) {
            OBSERVER.afterServerSend(ctx);
        }

        @Override
        public void afterRpcServerRecv(RpcContext_inner ctx) {
            OBSERVER.afterServerRecv(ctx);
        }

        @Override
        public void afterRpcServerSend(RpcContext_inner ctx) {
            OBSERVER.afterServerSend(ctx);
        }
    }

    /**
     * A StoreHandler that writes each stored message to its own rolling log file through an
     * asynchronous appender.
     */
    static class EagleEyeSimpleStoreHandler implements StoreHandler {


        private String name;

        private AsyncAppender asyncAppender;

        public EagleEyeSimpleStoreHandler(String name) {
            this.name = name;
            this.asyncAppender = buildAppender(name, 10 * 1024 * 1024L);
        }

        public EagleEyeSimpleStoreHandler(String name, long maxFileSize) {
            this.name = name;
            this.asyncAppender = buildAppender(name, maxFileSize);
        }


        private AsyncAppender buildAppender(String name, long maxFileSize) {

            // The file is EagleEye.EAGLEEYE_LOG_DIR + name + ".log"; for example, "elog-detail"
            // goes to "elog-detail.log" in that directory.
            EagleEyeRollingFileAppender appender = new EagleEyeRollingFileAppender(EagleEye.EAGLEEYE_LOG_DIR + name + ".log", maxFileSize, true);

            AsyncAppender asyncAppender = new AsyncAppender(4096, 0);
            // The worker is named after the store, for example "EagleEyeSimpleLogger-jstack-plus".
            asyncAppender.start(appender, new DefaultSimpleEncoder(), "EagleEyeSimpleLogger-" + name);

            // The appender is handed to EagleEyeLogDaemon before the handler is returned.
            EagleEyeLogDaemon.watch(asyncAppender);

            return asyncAppender;
        }


        @Override
        public String getName() {
            return name;
        }

        @Override
        public void store(String message) {
            // The raw message travels to the appender as a BaseContext's callback message, with
            // the other two constructor arguments null.
            BaseContext eCtx = new BaseContext(null, null);
            eCtx.setCallBackMsg(message);
            asyncAppender.append(eCtx);

            // Messages longer than 4096 characters are flushed right away. A 5000-character
            // message flushes; a null or 100-character message waits for a later flush.
            if (null != message && message.length() > 4096) {
                asyncAppender.flush();
            }
        }

        @Override
        public void flush() {
            asyncAppender.flush();
        }
    }

    /**
     * Reports each JStack Plus snapshot's fetch time to a metrics Compass, keyed by snapshot type.
     */
    static class EagleEyeJStackPlusObserver implements JStackPlusObserver {

        private static final String JSTACK_PLUS_SNAPSHOT_KEY = "middleware.jstackplus.snapshot";

        private static final String JSTACK_PLUS_SNAPSHOT_TYPE_TAG = "type";

        private static final String JSTACK_PLUS_GROUP = "jstackplus";

        @Override
        public void update(final int snapshotType, long fetchTime) {

            // The map holds a single tag, type = snapshotType; for example, type 2 becomes "type"
            // -> "2".
            Map<String, String> tags = new HashMap<String, String>(2) {
                {
                    put(JSTACK_PLUS_SNAPSHOT_TYPE_TAG, String.valueOf(snapshotType));
                }
            };

            MetricName metricName = new MetricName(JSTACK_PLUS_SNAPSHOT_KEY, tags, MetricLevel.TRIVIAL);
            // Looks up the Compass in group "jstackplus" by name plus tag, with a BUCKET
            // reservoir, so each snapshot type gets its own Compass.
            Compass compass = MetricManager.getCompass(JSTACK_PLUS_GROUP, metricName, ReservoirType.BUCKET);

            // fetchTime is recorded as a duration in milliseconds.
            compass.update(fetchTime, TimeUnit.MILLISECONDS);
        }
    }

}
