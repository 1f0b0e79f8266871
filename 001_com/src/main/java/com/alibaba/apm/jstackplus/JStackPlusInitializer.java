/*
 * Connects JStack Plus to either the EagleEye or the ARMS infrastructure, chosen by the
 * environment flag in JStackPlusConfig. initEagleEye and initARMS set that flag and then call
 * init. init runs its body once per process, then registers the config handler, registers the span
 * listener, and adds three scheduled tasks. Each of those steps sits in its own try, so one
 * failure is logged and the later steps still run. shutdown reads the same flag to undo the
 * handler and listener registrations on the matching services, then shuts down four watchers.
 */
package com.alibaba.apm.jstackplus;

import com.alibaba.apm.common.config.ArmsConfigServer;
import com.alibaba.apm.common.config.EagleEyeConfigServer;
import com.alibaba.apm.common.log.TraceLogger;
import com.alibaba.apm.common.schedule.ArmsScheduleTaskService;
import com.alibaba.apm.common.schedule.EagleEyeScheduleTaskService;
import com.alibaba.apm.common.trace.ArmsTraceObserver;
import com.alibaba.apm.common.trace.EagleEyeTraceObserver;
import com.alibaba.apm.jstackplus.config.JStackPlusConfig;
import com.alibaba.apm.jstackplus.config.JStackPlusConfigHandler;
import com.alibaba.apm.jstackplus.core.interaction.JStackPlusInteractionInterceptor;
import com.alibaba.apm.jstackplus.core.interaction.ScheduleJStackPlusSlowInteractionFinder;
import com.alibaba.apm.jstackplus.core.service.ScheduleJStackPlusServiceListener;
import com.alibaba.apm.jstackplus.core.stat.ScheduleJStackPlusThreadStatistic;
import com.alibaba.apm.jstackplus.watcher.HotMethodWatcher;
import com.alibaba.apm.jstackplus.watcher.ServiceWatcher;
import com.alibaba.apm.jstackplus.watcher.SlowInteractionWatcher;
import com.alibaba.apm.jstackplus.watcher.VerySlowInteractionWatcher;

import java.util.concurrent.atomic.AtomicBoolean;

public class JStackPlusInitializer {
    private static final JStackPlusInitializer INSTANCE = new JStackPlusInitializer();

    private JStackPlusInitializer() {}

    public static JStackPlusInitializer getInstance() {
        return INSTANCE;
    }

    /**
     * This flag is static and never reset, so once init has run, no later initEagleEye or initARMS
     * call repeats the registrations, even after shutdown.
     */
    private static final AtomicBoolean initFlag = new AtomicBoolean(false);

    public void initEagleEye() {
        // The flag is written before init's once-only check, so it takes the latest caller's value
        // even when init returns early. shutdown later relies on that value.
        JStackPlusConfig.setUnderEagleEyeEnvironment(true);
        init();
    }

    public void initARMS() {
        JStackPlusConfig.setUnderEagleEyeEnvironment(false);
        // Only the ARMS path forces the service profiler on; the EagleEye path leaves that setting
        // as it was.
        JStackPlusConfig.setEnableServiceProfiler(true);
        init();
    }

    private void init() {
        // to make sure the initialization is done only once
        if (!initFlag.compareAndSet(false, true)) {
            return;
        }

        // register to ConfigService
        try {
            // The config handler is registered first, ahead of the listener and tasks started
            // below.
            if(JStackPlusConfig.isUnderEagleEyeEnvironment()) {
                EagleEyeConfigServer.getInstance().addConfigHandler(JStackPlusConfigHandler.getInstance());
            } else {
                ArmsConfigServer.getInstance().addConfigHandler(JStackPlusConfigHandler.getInstance());
            }
            TraceLogger.info("JStack Plus ConfigHandler registered");
        } catch (Throwable t) {
            TraceLogger.warn("fail to register JStack Plus ConfigHandler", t);
        }

        // register interceptor into TraceService
        try {
            if(JStackPlusConfig.isUnderEagleEyeEnvironment()) {
                EagleEyeTraceObserver.getInstance().registerSpanListener(JStackPlusInteractionInterceptor.getInstance());
            } else {
                ArmsTraceObserver.getInstance().registerSpanListener(JStackPlusInteractionInterceptor.getInstance());
            }
            TraceLogger.info("JStack Plus Interceptor registered");
        } catch (Throwable t) {
            TraceLogger.warn("fail to register JStack Plus Interceptor", t);
        }

        // start all the scheduled tasks
        try {
            // All three tasks share one try, so if one addScheduleTask call throws, the tasks
            // after it are not added.
            if(JStackPlusConfig.isUnderEagleEyeEnvironment()) {
                EagleEyeScheduleTaskService.getInstance().addScheduleTask(ScheduleJStackPlusSlowInteractionFinder.getInstance());
                EagleEyeScheduleTaskService.getInstance().addScheduleTask(ScheduleJStackPlusThreadStatistic.getInstance());
                EagleEyeScheduleTaskService.getInstance().addScheduleTask(ScheduleJStackPlusServiceListener.getInstance());
            } else {
                ArmsScheduleTaskService.getInstance().addScheduleTask(ScheduleJStackPlusSlowInteractionFinder.getInstance());
                ArmsScheduleTaskService.getInstance().addScheduleTask(ScheduleJStackPlusThreadStatistic.getInstance());
                ArmsScheduleTaskService.getInstance().addScheduleTask(ScheduleJStackPlusServiceListener.getInstance());
            }
            TraceLogger.info("JStack Plus Scheduler started");
        } catch (Throwable t) {
            TraceLogger.warn("fail to start JStack Plus Scheduler", t);
        }
    }

    public void shutdown() {
        // logout from ConfigService
        try {
            // Chooses the server from the current flag, which must match the one used in init for
            // the removal to reach the right service.
            if(JStackPlusConfig.isUnderEagleEyeEnvironment()) {
                EagleEyeConfigServer.getInstance().removeConfigHandler(JStackPlusConfigHandler.getInstance());
            } else {
                ArmsConfigServer.getInstance().removeConfigHandler(JStackPlusConfigHandler.getInstance());
            }
            TraceLogger.info("JStack Plus ConfigHandler logout");
        } catch (Throwable t) {
            TraceLogger.warn("fail to remove JStack Plus ConfigHandler", t);
        }

        // unregister interceptor from TraceService
        try {
            if(JStackPlusConfig.isUnderEagleEyeEnvironment()) {
                EagleEyeTraceObserver.getInstance().removeSpanListener(JStackPlusInteractionInterceptor.getInstance());
            } else {
                ArmsTraceObserver.getInstance().removeSpanListener(JStackPlusInteractionInterceptor.getInstance());
            }
            TraceLogger.info("JStack Plus Interceptor logout");
        } catch (Throwable t) {
            TraceLogger.warn("fail to remove JStack Plus Interceptor", t);
        }

        // shutdown all the watchers and release resources
        try {
            // The four watchers share one try, so an exception from one skips the shutdown of the
            // watchers listed after it.
            SlowInteractionWatcher.getInstance().shutdown();
            VerySlowInteractionWatcher.getInstance().shutdown();
            HotMethodWatcher.getInstance().shutdown();
            ServiceWatcher.getInstance().shutdown();
            // Logged only when all four shutdown calls return normally.
            TraceLogger.info("JStack Plus resources released");
        } catch (Throwable t) {
            TraceLogger.warn("fail to release JStack Plus resources", t);
        }
    }
}
