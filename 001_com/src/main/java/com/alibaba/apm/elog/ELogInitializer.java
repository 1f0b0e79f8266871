/*
 * Selects the EagleEye or ARMS variant of the ELog settings and registers ELogConfigHandler with
 * the matching config server, once per JVM through a static flag. initEagleEye and initARMS write
 * the environment flag and the stat and detail keys into ELogConfig, then call init, which reads
 * that flag to pick the server. shutdown reads the same flag to remove the handler.
 */
package com.alibaba.apm.elog;

import com.alibaba.apm.common.config.ArmsConfigServer;
import com.alibaba.apm.common.config.EagleEyeConfigServer;
import com.alibaba.apm.common.log.TraceLogger;
import com.alibaba.apm.elog.config.ELogConfig;
import com.alibaba.apm.elog.config.ELogConfigHandler;

import java.util.concurrent.atomic.AtomicBoolean;

public class ELogInitializer {


    private ELogInitializer() {
    }

    private static final ELogInitializer INSTANCE = new ELogInitializer();

    public static ELogInitializer getInstance() {
        return INSTANCE;
    }


    /**
     * Static and never reset, so only the first init registers the handler, and an init after
     * shutdown registers nothing.
     */
    private static final AtomicBoolean initFlag = new AtomicBoolean(false);


    public void initEagleEye() {
        // These settings are written on every call, even when init then returns early because
        // registration already happened.
        ELogConfig.setUnderEagleEyeEnvironment(true);
        ELogConfig.setELogStatKey(ELogConfig.EAGLEEYE_ELOG_STAT_KEY);
        ELogConfig.setELogDetailKey(ELogConfig.EAGLEEYE_ELOG_DETAIL_KEY);
        init();
    }


    public void initARMS() {
        ELogConfig.setUnderEagleEyeEnvironment(false);
        ELogConfig.setELogStatKey(ELogConfig.ARMS_ELOG_STAT_KEY);
        ELogConfig.setELogDetailKey(ELogConfig.ARMS_ELOG_DETAIL_KEY);
        init();
    }


    private void init() {
        // compareAndSet lets exactly one caller through, even when initEagleEye and initARMS race.
        if (!initFlag.compareAndSet(false, true)) {
            return;
        }

        // Failures are logged, not thrown, and initFlag stays true, so registration is not
        // retried.
        try {
            if (ELogConfig.isUnderEagleEyeEnvironment()) {
                EagleEyeConfigServer.getInstance().addConfigHandler(ELogConfigHandler.getInstance());
            } else {
                ArmsConfigServer.getInstance().addConfigHandler(ELogConfigHandler.getInstance());
            }
            TraceLogger.info("ELog ConfigHandler registered");
        } catch (Throwable t) {
            TraceLogger.warn("fail to register ELog ConfigHandler", t);
        }
    }


    public void shutdown() {
        // The server is chosen from the current ELogConfig flag, not from the flag in effect at
        // registration.
        try {
            if (ELogConfig.isUnderEagleEyeEnvironment()) {
                EagleEyeConfigServer.getInstance().removeConfigHandler(ELogConfigHandler.getInstance());
            } else {
                ArmsConfigServer.getInstance().removeConfigHandler(ELogConfigHandler.getInstance());
            }
            TraceLogger.info("ELog ConfigHandler logout");
        } catch (Throwable t) {
            TraceLogger.warn("fail to remove ELog ConfigHandler", t);
        }
    }

}
