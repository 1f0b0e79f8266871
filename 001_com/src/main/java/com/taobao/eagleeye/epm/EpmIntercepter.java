package com.taobao.eagleeye.epm;

import com.alibaba.apm.local.aop.Epm;
import com.taobao.eagleeye.RpcContext_inner;

import java.util.Map;

/**
 * The static initializer registers the supplier with Epm once, on class load. Failures are only
 * printed, so loading the class still succeeds.
 */
public class EpmIntercepter {
    static {
        init();
    }

    static void init() {
        try {
            Epm.injectTraceIdSup(new EagleEyeTraceIdSup());
        } catch (Throwable e) {
            System.err.println("EpmIntercepter init error.");
            e.printStackTrace();
        }
    }

    /**
     * Reports an up event only when the EPM switch is open and the rpc type is 0, 1 or 2. Every
     * throwable is swallowed so that reporting never disturbs the caller.
     */
    public static void exeEagleEye(RpcContext_inner ctx) {
        try {
            if (!EpmSwitch.isOpen())
                return;

            int serviceType = ctx.getRpcType();
            if (serviceType != 0 && serviceType != 1
                    && serviceType != 2) {
                return;
            }

            // 事件参数，必传
            int responseTime = ctx.getTimeSpan1();
            String serviceName = ctx.getServiceName();
            long time = ctx.getStartTime();
            // Type 0 reports the trace name, capped at 128 characters, instead of the service
            // name.
            if (serviceType == 0) {
                serviceName = reduceTraceName(ctx.getTraceName());
            }

            // 可选参数
            Object params = null;
            int type = Epm.TYPE_UP;
            exe(responseTime, serviceName, time, serviceType, params, type);
        } catch (Throwable e) {
            // do nothing
        }
    }

    /**
     * @param responseTime 调用所花时间（毫秒）
     * @param serviceName  UP事件标识
     * @param time         调用所发生的时间，例如 1552322756275
     * @param serviceType  入口类型
     * @param params       其他的一些参数信息
     * @param type         注册的事件类型 Epm.TYPE_UP
     */
    public static void exe(int responseTime, String serviceName, long time, int serviceType, Object params, int type) {
        try {
            Epm.exe(responseTime, serviceName, time, serviceType, params, type);
        } catch (Throwable e) {
            // do nothing
        }
    }

    public static Map<String, String> getContext() {
        return Epm.getContext();
    }

    /**
     * A null name passes through unchanged; a 200-character name becomes its first 128 characters.
     */
    private static String reduceTraceName(String name) {
        String traceName;
        if (name != null && name.length() > 128) {
            traceName = name.substring(0, 128);
        } else {
            traceName = name;
        }
        return traceName;
    }
}
