/*
 * Adds the configured environment tag to every request as two headers, or passes the request
 * through untouched when no tag is set.
 */
package com.taobao.agent.light.sdk.okhttp;

import com.taobao.agent.light.sdk.common.Constants;

import java.io.IOException;

import lombok.extern.slf4j.Slf4j;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

@Slf4j
public class EnvironmentHeaderInterceptor implements Interceptor {
    private final String projectEnv;

    
    public EnvironmentHeaderInterceptor(String projectEnv) {
        // The value is only trimmed, never checked for emptiness: a blank value becomes an empty
        // string and still produces headers with nothing after the equals sign.
        this.projectEnv = projectEnv != null ? projectEnv.trim() : null;
    }

    @Override public Response intercept(Chain chain) throws IOException {
        Request originalRequest = chain.request();
        Request.Builder requestBuilder = originalRequest.newBuilder();

        if (null != projectEnv) {
            // 添加x-biz-info header
            requestBuilder.addHeader(Constants.X_BIZ_INFO, "mc-sys-aenv=" + this.projectEnv);
            // 添加EagleEye-UserData header
            requestBuilder.addHeader("EagleEye-UserData", "dpath_env=" + this.projectEnv);
            
            log.debug("添加环境header: x-biz-info=mc-sys-aenv={}, EagleEye-UserData=dpath_env={}, url={}", 
                    this.projectEnv, this.projectEnv, originalRequest.url());
        } else {
            log.debug("未配置环境标签，跳过环境header添加, url={}", originalRequest.url());
        }

        Request newRequest = requestBuilder.build();
        return chain.proceed(newRequest);
    }
}
