package com.taobao.eagleeye;

import com.alibaba.apm.common.config.EagleEyeConfigServer;
import com.alibaba.apm.common.trace.EagleEyeTraceObserver;
import com.alibaba.apm.scenario.config.ScenarioConfigHandler;
import com.alibaba.apm.scenario.listener.ScenarioSpanListener;
import com.alibaba.apm.scenario.logger.Logger;
import com.taobao.eagleeye.push.dynamic.MultiDimensionStatLogController;
import com.taobao.eagleeye.scenario.ScenarioLoggerImpl;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

/**
 * The static facade of the tracing core: trace and rpc life cycle on the thread's current
 * context, user data, switches, the self log and the trace log.
 */
public final class EagleEye {

    /**
     * The system property that points the log folder elsewhere.
     */
    public static final String LOG_DIR_PROPERTY = "EAGLEEYE.LOG.PATH";

    public static final String EAGLEEYE_LOG_DIR = logDir();

    private static final EagleEyeRollingFileAppender SELF_APPENDER =
            new EagleEyeRollingFileAppender(EAGLEEYE_LOG_DIR + "eagleeye-self.log", 200L * 1024 * 1024, true);

    private static final FastDateFormat DATE_FORMAT = new FastDateFormat();

    public static final String LOCAL_IP_ADDRESS = EagleEyeCoreUtils.getLocalAddress();

    public static final String CLASS_LOCATION = classLocation();

    public static String appName = EagleEyeCoreUtils.getSystemProperty("project.name");

    public static String groupName;

    public static String unit;

    public static String idc;

    public static boolean customAppInfo = false;

    /**
     * Indexes written to the trace log, key to value.
     */
    public static final Map<String, String> indexes = new ConcurrentHashMap<String, String>();

    private static final String ROOT_RPC_ID = "0";

    private static final String RPC_LOGGER_NAME = "eagleeye";

    private static final long RPC_LOG_SIZE_MB = 300;

    private static volatile boolean rpcOff = false;

    private static volatile boolean bizOff = false;

    private static volatile boolean logDumpEnabled = true;

    private static volatile boolean indexEnabled = true;

    private static volatile int samplingInterval = 1;

    /**
     * How often the config script EAGLEEYE_LOG_DIR/eagleeye_config is looked at.
     */
    private static final long CONFIG_SCRIPT_POLL_SECONDS = 5;

    private static ScheduledExecutorService configScriptPoller;

    private EagleEye() {
    }

    // ---------------------------------------------------------------- life cycle

    /**
     * Starts the agent's modules once: the shared services, JStack Plus and ELog
     * (ModuleRegister), the scenario module, the push roller, the default context listeners, the
     * JVM exposers, the JVM hook and the config-script poller. The system properties
     * EAGLEEYE.LISTENER.ENABLE, EAGLEEYE.SCHEDULER.ENABLE and EAGLEEYE.LOGPUSH.ENABLE set to false
     * leave out the listeners, the exposers and the push roller.
     */
    public static synchronized void init() {
        if (configScriptPoller != null) {
            return;
        }
        Logger.logger = new ScenarioLoggerImpl();
        EagleEyeConfig.listenerEnable = isOn(EagleEyeConfig.KEY_EAGLEEYE_LISTENER_ENABLE);
        EagleEyeConfig.schedulerEnable = isOn(EagleEyeConfig.KEY_EAGLEEYE_SCHEDULER_ENABLE);
        EagleEyeConfig.logpushEnable = isOn(EagleEyeConfig.KEY_EAGLEEYE_LOGPUSH_ENABLE);

        ModuleRegister.init();
        EagleEyeConfigServer.getInstance().addConfigHandler(ScenarioConfigHandler.getInstance());
        EagleEyeTraceObserver.getInstance().registerSpanListener(ScenarioSpanListener.getInstance());
        // started before the listeners build the push logger, or it is never rolled
        if (EagleEyeConfig.logpushEnable) {
            MultiDimensionStatLogController.start();
        }
        if (EagleEyeConfig.listenerEnable) {
            EagleEyeContextListenerController.addDefaultListeners();
        }
        if (EagleEyeConfig.schedulerEnable) {
            ScheduleTaskController.start();
        }
        try {
            EagleEyeJVMPatchImpl.setupInstance();
        } catch (Throwable t) {
            selfLog("[WARN] no JVM hook to set up", t);
        }
        configScriptPoller = Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory("EagleEye-ConfigScript", true));
        configScriptPoller.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                EagleEyeConfigScript.processConfig();
            }
        }, 0, CONFIG_SCRIPT_POLL_SECONDS, TimeUnit.SECONDS);
        selfLog("[INFO] EagleEye initialized, log dir " + EAGLEEYE_LOG_DIR);
    }

    private static boolean isOn(String key) {
        return !"false".equalsIgnoreCase(EagleEyeCoreUtils.trim(EagleEyeCoreUtils.getSystemProperty(key)));
    }

    /**
     * Stops what init started.
     */
    public static synchronized void shutdown() {
        if (configScriptPoller == null) {
            return;
        }
        configScriptPoller.shutdownNow();
        configScriptPoller = null;
        stopScheduleTask();
        MultiDimensionStatLogController.stop();
        ModuleRegister.shutdown();
        StatMetrics.shutdown();
        StatLogController.stop();
        selfLog("[INFO] EagleEye shut down");
    }

    private static String logDir() {
        String dir = EagleEyeCoreUtils.getSystemProperty(LOG_DIR_PROPERTY);
        if (EagleEyeCoreUtils.isBlank(dir)) {
            dir = System.getProperty("user.home") + File.separator + "logs" + File.separator + "eagleeye";
        }
        if (!dir.endsWith(File.separator)) {
            dir += File.separator;
        }
        new File(dir).mkdirs();
        return dir;
    }

    private static String classLocation() {
        try {
            return String.valueOf(EagleEye.class.getProtectionDomain().getCodeSource().getLocation());
        } catch (Exception e) {
            return null;
        }
    }

    // ---------------------------------------------------------------- self log

    public static void selfLog(String log) {
        selfLog(log, null);
    }

    public static void selfLog(String log, Throwable t) {
        StringBuilder sb = new StringBuilder(128);
        sb.append(DATE_FORMAT.format(System.currentTimeMillis())).append(' ').append(log).append("\r\n");
        if (t != null) {
            StringWriter stack = new StringWriter();
            t.printStackTrace(new PrintWriter(stack));
            sb.append(stack);
        }
        synchronized (SELF_APPENDER) {
            try {
                SELF_APPENDER.append(sb.toString());
                SELF_APPENDER.flush();
            } catch (IOException e) {
                // nowhere left to report it
            }
        }
    }

    // ---------------------------------------------------------------- trace and rpc

    public static String generateTraceId(String ip) {
        return TraceIdGenerator.generate(ip);
    }

    /**
     * Makes a new root context current. An invalid trace id is replaced by a generated one, a
     * blank rpc id by "0".
     */
    public static void startTrace(String traceId, String rpcId, String traceName, int rpcType) {
        if (!EagleEyeCoreUtils.isValidTraceId(traceId)) {
            traceId = generateTraceId(null);
        }
        RpcContext_inner ctx = new RpcContext_inner(traceId,
                EagleEyeCoreUtils.isBlank(rpcId) ? ROOT_RPC_ID : rpcId.trim());
        ctx.traceName = traceName;
        ctx.rpcType = rpcType;
        ctx.startTime = System.currentTimeMillis();
        RpcContext_inner.set(ctx);
        fire(EagleEyeContextListener::afterStartTrace, ctx);
    }

    public static void startTrace(String traceId, String traceName, int rpcType, Object... params) {
        startTrace(traceId, null, traceName, rpcType);
        RpcContext_inner.get().enterParams = params;
    }

    /**
     * Ends the trace of the current context, logs it, writes its dump when it is marked for one,
     * and leaves the thread without a context.
     */
    public static void endTrace(String resultCode) {
        RpcContext_inner ctx = RpcContext_inner.get();
        if (ctx == null) {
            return;
        }
        RpcContext_inner root = ctx.getRoot();
        root.end(resultCode);
        RpcContext_inner.set(root);
        fire(EagleEyeContextListener::afterEndTrace, root);
        logContext(root);
        AtpTraceClient.dumpReturn(root, resultCode);
        RpcContext_inner.set(null);
    }

    public static void traceName(String traceName, String callBackMsg) {
        RpcContext_inner ctx = RpcContext_inner.get();
        if (ctx != null) {
            ctx.traceName = traceName;
            if (callBackMsg != null) {
                ctx.callBackMsg = callBackMsg;
            }
        }
    }

    /**
     * Makes a child of the current context current; without one, the rpc starts a trace of its
     * own.
     */
    public static void startRpc(String serviceName, String methodName, int rpcType) {
        RpcContext_inner parent = RpcContext_inner.get();
        RpcContext_inner ctx = parent == null
                ? new RpcContext_inner(generateTraceId(null), ROOT_RPC_ID) : parent.createChild();
        ctx.serviceName = serviceName;
        ctx.methodName = methodName;
        ctx.rpcType = rpcType;
        ctx.startTime = System.currentTimeMillis();
        RpcContext_inner.set(ctx);
        fire(EagleEyeContextListener::afterStartRpc, ctx);
    }

    /**
     * The client sends now; its elapsed time counts from here.
     */
    public static void rpcClientSend() {
        RpcContext_inner ctx = RpcContext_inner.get();
        if (ctx != null) {
            ctx.startTime = System.currentTimeMillis();
        }
    }

    public static void requestSize(long size) {
        RpcContext_inner ctx = RpcContext_inner.get();
        if (ctx != null) {
            ctx.requestSize = size;
        }
    }

    public static void remoteIp(String ip) {
        RpcContext_inner ctx = RpcContext_inner.get();
        if (ctx != null) {
            ctx.remoteIp = ip;
        }
    }

    /**
     * Ends the current rpc, logs it, writes its dump when it is marked for one, and makes the
     * context it started from current again.
     */
    public static void rpcClientRecv(String resultCode, String callBackMsg) {
        RpcContext_inner ctx = RpcContext_inner.get();
        if (ctx == null) {
            return;
        }
        if (callBackMsg != null) {
            ctx.callBackMsg = callBackMsg;
        }
        ctx.end(resultCode);
        fire(EagleEyeContextListener::afterEndRpc, ctx);
        logContext(ctx);
        AtpTraceClient.dumpReturn(ctx, resultCode);
        RpcContext_inner.set(ctx.parent);
    }

    /**
     * statusCode: the HTTP status of the reply, kept as the call-back message.
     */
    public static void rpcClientRecv(String resultCode, int statusCode) {
        rpcClientRecv(resultCode, String.valueOf(statusCode));
    }

    /**
     * Tells each listener, in priority order, while ctx is the current context; a listener's
     * failure goes to the self log.
     */
    private static void fire(BiConsumer<EagleEyeContextListener, RpcContext_inner> hook, RpcContext_inner ctx) {
        for (EagleEyeContextListener listener : EagleEyeContextListenerController.getListeners()) {
            try {
                hook.accept(listener, ctx);
            } catch (Throwable t) {
                selfLog("[WARN] context listener " + listener.getClass().getSimpleName() + " failed", t);
            }
        }
    }

    private static void logContext(RpcContext_inner ctx) {
        if (!rpcOff && isSampled(ctx.traceId)) {
            TraceLogController.createLoggerIfNotExists(RPC_LOGGER_NAME, RPC_LOG_SIZE_MB).logLine(ctx);
        }
    }

    /**
     * One trace in every samplingInterval, decided by its id so all its lines agree.
     */
    static boolean isSampled(String traceId) {
        int interval = samplingInterval;
        return interval <= 1 || (traceId.hashCode() & 0x7fffffff) % interval == 0;
    }

    // ---------------------------------------------------------------- thread hand-over

    public static RpcContext_inner getRpcContext() {
        return RpcContext_inner.get();
    }

    /**
     * The current context, marked as handed to another thread.
     */
    public static Object currentRpcContext() {
        RpcContext_inner ctx = RpcContext_inner.get();
        if (ctx != null) {
            ctx.setAsyncMode(true);
        }
        return ctx;
    }

    /**
     * Makes ctx current; null or anything that is not a context leaves the thread without one.
     */
    public static void setRpcContext(Object ctx) {
        RpcContext_inner.set(ctx instanceof RpcContext_inner ? (RpcContext_inner) ctx : null);
    }

    public static void clearRpcContext() {
        RpcContext_inner.set(null);
    }

    public static String getTraceId() {
        RpcContext_inner ctx = RpcContext_inner.get();
        return ctx == null ? null : ctx.traceId;
    }

    public static String getRpcId() {
        RpcContext_inner ctx = RpcContext_inner.get();
        return ctx == null ? null : ctx.rpcId;
    }

    // ---------------------------------------------------------------- user data and attributes

    public static boolean isUserDataEnabled() {
        return true;
    }

    public static boolean isClusterTestEnabled() {
        return true;
    }

    public static String putUserData(String key, String value) {
        RpcContext_inner ctx = RpcContext_inner.get();
        return ctx == null ? null : ctx.putUserData(key, value);
    }

    public static String getUserData(String key) {
        RpcContext_inner ctx = RpcContext_inner.get();
        return ctx == null ? null : ctx.getUserData(key);
    }

    public static Map<String, String> getUserDataMap() {
        RpcContext_inner ctx = RpcContext_inner.get();
        return ctx == null ? null : ctx.getUserData();
    }

    public static String exportPrintableUserData() {
        RpcContext_inner ctx = RpcContext_inner.get();
        return ctx == null ? null : ctx.exportPrintableUserData();
    }

    public static void attribute(String key, String value) {
        RpcContext_inner ctx = RpcContext_inner.get();
        if (ctx != null) {
            ctx.putLocalAttribute(key, value);
        }
    }

    /**
     * Puts the current trace into the named scenario.
     */
    public static void scenario(String name) {
        RpcContext_inner ctx = RpcContext_inner.get();
        if (ctx != null) {
            ctx.addScenario(name);
        }
    }

    // ---------------------------------------------------------------- switches

    public static boolean isRpcOff() {
        return rpcOff;
    }

    public static void turnRpcOn() {
        rpcOff = false;
    }

    public static void turnRpcOff() {
        rpcOff = true;
    }

    public static boolean isBizOff() {
        return bizOff;
    }

    public static void turnBizOn() {
        bizOff = false;
    }

    public static void turnBizOff() {
        bizOff = true;
    }

    public static boolean isLogDumpEnabled() {
        return logDumpEnabled;
    }

    public static void setLogDumpEnabled(boolean enabled) {
        logDumpEnabled = enabled;
    }

    public static int getSamplingInterval() {
        return samplingInterval;
    }

    public static void setSamplingInterval(int interval) {
        samplingInterval = interval;
        selfLog("[INFO] set sampling interval to " + interval);
    }

    /**
     * The interval pushed by config; null leaves the interval as it is.
     */
    public static void setSamplingIntervalHighPriority(Integer interval) {
        if (interval != null) {
            setSamplingInterval(interval);
        }
    }

    public static void setEnableIndexFunc(boolean enable) {
        indexEnabled = enable;
    }

    // ---------------------------------------------------------------- indexes and loggers

    /**
     * Keeps key -> value and writes it to the trace log as a line of the given type.
     */
    public static void index(int type, String value, String key) {
        if (!indexEnabled || key == null || value == null) {
            return;
        }
        indexes.put(key, value);
        BaseContext line = new BaseContext(null, null);
        line.logType = type;
        line.serviceName = key;
        line.callBackMsg = value;
        TraceLogController.createLoggerIfNotExists(RPC_LOGGER_NAME, RPC_LOG_SIZE_MB).logLine(line);
    }

    /**
     * The indexes as "key=value&" pairs.
     */
    public static String exportIndexes() {
        return AbstractContext.exportPrintable(indexes);
    }

    public static StatLoggerBuilder statLoggerBuilder(String loggerName) {
        return new StatLoggerBuilder(loggerName);
    }

    public static void stopScheduleTask() {
        ScheduleTaskController.stop();
    }

    /**
     * The trace log EAGLEEYE_LOG_DIR/name.log, rolled at maxFileSizeMB.
     */
    public static TraceLogger traceLogger(String name, long maxFileSizeMB) {
        return TraceLogController.createLoggerIfNotExists(name, maxFileSizeMB);
    }
}
