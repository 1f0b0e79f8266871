/*
 * Exposes EagleEye's runtime switches as Pandolet services under the name EagleEyeControl, and
 * each method delegates to EagleEye or EagleEyeContextListenerController. Setters and toggles
 * return true once the delegate call returns, so their result does not say whether any state
 * changed.
 */
package com.taobao.eagleeye;

import com.taobao.pandora.pandolet.annotation.Parameter;
import com.taobao.pandora.pandolet.annotation.Service;
import com.taobao.pandora.pandolet.builder.ResponseBuilder;
import com.taobao.pandora.pandolet.domain.PandoletResponse;
import com.taobao.pandora.pandolet.domain.PandoletSupport;

import java.util.List;

/**
 * 服务提供实例
 *
 */
public class EagleEyeControlPandolet extends PandoletSupport {
    /**
     * 获取类加载位置
     *
     * @return
     */
    @Service
    public String getEagleEyeClassLocation() {
        return EagleEye.CLASS_LOCATION;
    }

    /**
     * 获取关闭biz的状态
     *
     * @return
     */
    @Service
    public boolean isBizOff() {
        return EagleEye.isBizOff();
    }

    /**
     * 关闭biz
     *
     * @return
     */
    @Service
    public boolean turnBizOff() {
        EagleEye.turnBizOff();
        return true;
    }

    /**
     * 开启biz
     *
     * @return
     */
    @Service
    public boolean turnBizOn() {
        EagleEye.turnBizOn();
        return true;
    }

    /**
     * 获取关闭rpc的状态
     *
     * @return
     */
    @Service
    public boolean isRpcOff() {
        return EagleEye.isRpcOff();
    }

    /**
     * 关闭rpc
     *
     * @return
     */
    @Service
    public boolean turnRpcOff() {
        EagleEye.turnRpcOff();
        return true;
    }

    /**
     * 打开rpc
     *
     * @return
     */
    @Service
    public boolean turnRpcOn() {
        EagleEye.turnRpcOn();
        return true;
    }

    /**
     * 获取是否开启日志 dump
     *
     * @return
     */
    @Service
    public boolean isLogDumpEnabled() {
        return EagleEye.isLogDumpEnabled();
    }

    /**
     * 设置是否开启日志 dump
     *
     * @param enable
     * @return
     */
    @Service
    public boolean setLogDumpEnabled(@Parameter(name = "enable") boolean enable) {
        EagleEye.setLogDumpEnabled(enable);
        return true;
    }

    /**
     * 获取日志采样间隔
     *
     * @return
     */
    @Service
    public int getSamplingInterval() {
        return EagleEye.getSamplingInterval();
    }

    /**
     * 设置日志采样间隔
     *
     * @param interval
     * @return
     */
    @Service
    public boolean setSamplingInterval(@Parameter(name = "interval") int interval) {
        // No range check is made here, unlike the config script's 1 to 9999 check; the interval is
        // passed through as given.
        EagleEye.setSamplingInterval(interval);
        return true;
    }

    /**
     * 输出indexes
     *
     * @return
     */
    @Service
    public String exportIndexes() {
        return EagleEye.exportIndexes();
    }

    /**
     * 取消一个listener
     *
     * @param name
     * @return
     */
    @Service
    public boolean removeListener(@Parameter(name = "name") String name) {
        // Returns false when no registered listener has that simple class name.
        return EagleEyeContextListenerController.removeListener(name);
    }

    /**
     * 获取listener列表
     *
     * @return
     */
    @Service
    public PandoletResponse listListeners() {
        List<EagleEyeContextListener> listeners = EagleEyeContextListenerController.getListeners();

        // pandoletService is inherited from PandoletSupport.
        ResponseBuilder builder = this.pandoletService.createResponseBuilder();
        // The response is always marked 200 and success; an empty listener list yields a success
        // response with no entries.
        builder.status(200).status("success");
        for (EagleEyeContextListener listener : listeners) {
            // Adds one entry per listener, mapping its simple class name to its source text in
            // priority order.
            builder.name(listener.getClass().getSimpleName()).stringValue(listener.getSource());
        }
        return builder.build();
    }

    public String getName() {
        return "EagleEyeControl";
    }
}
