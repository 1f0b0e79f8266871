/*
 * Builds the HTTP client from an option object, unless the option already carries a ready-made
 * client. It creates a dispatcher backed either by the supplied executor or by a new thread pool,
 * and sets timeouts and a connection pool. It then adds application interceptors in a fixed order:
 * tracing, app-key signing, open-id extraction, environment headers, caller interceptors and
 * finally logging. Because interceptors run in the order they were added, logging sees every
 * header the others set.
 */
package com.taobao.agent.light.sdk.okhttp;

import com.taobao.agent.light.sdk.util.MixUtils;
import com.taobao.agent.light.sdk.util.ThreadFactoryBuilder;

import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.extern.slf4j.Slf4j;

import okhttp3.ConnectionPool;
import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

@Slf4j
public class OkHttpClientFactory {

    /**
     * The counter is shared by every call in the process, so each new thread pool gets a distinct
     * name prefix.
     */
    private static final AtomicInteger counter = new AtomicInteger(0);
    private static final String SSL = "SSL";

    public static OkHttpClient create(String apiKey, OkHttpOption option) {
        // A supplied client is returned as it is, and none of the other options, interceptors
        // included, are applied to it.
        if (option.getOkHttpClient() != null) {
            return option.getOkHttpClient();
        }
        Dispatcher dispatcher = createDispatcher(option);
        OkHttpClient.Builder okhttpBuilder = new OkHttpClient.Builder()
                .followRedirects(false)
                .connectTimeout(option.getConnectTimeout())
                .readTimeout(option.getReadTimeout())
                .writeTimeout(option.getWriteTimeout())
                .dispatcher(dispatcher)
                .connectionPool(
                        new ConnectionPool(
                                option.getConnectionPoolSize(),
                                option.getConnectionIdleTimeout().getSeconds(),
                                TimeUnit.SECONDS
                        ));

        okhttpBuilder.addInterceptor(new EagleEyeInterceptor());
        
        if (!MixUtils.isEmpty(option.getProtocols())) {
            okhttpBuilder.protocols(option.getProtocols());
        }
        if (option.getPingInterval() != null) {
            okhttpBuilder.pingInterval(option.getPingInterval());
        }

        // Signing runs before open-id extraction rewrites the body, and the body change has no
        // effect on the signature because only the method and path are signed.
        if (option.getAuthConfig() != null) {
            okhttpBuilder.addInterceptor(new AppKeyAuthInterceptor(option.getAuthConfig()));
        }

        // 添加OpenId header拦截器（放在AppKeyAuthInterceptor后面）
        okhttpBuilder.addInterceptor(new OpenIdHeaderInterceptor());

        // 添加环境标来自配置
        if (option.getProjectEnv() != null) {
            okhttpBuilder.addInterceptor(new EnvironmentHeaderInterceptor(option.getProjectEnv()));
        }

        // 添加配置中的拦截器
        if (!MixUtils.isEmpty(option.getInterceptors())) {
            okhttpBuilder.interceptors().addAll(option.getInterceptors());
        }

        // valueOf throws IllegalArgumentException unless the configured name exactly matches a
        // level constant such as BODY or HEADERS.
        HttpLoggingInterceptor.Level level = HttpLoggingInterceptor.Level.valueOf(option.getHttpLoggingLevel());
        if (level != HttpLoggingInterceptor.Level.NONE) {
            HttpLoggingInterceptor logging = new HttpLoggingInterceptor(option.getHttpLogger());
            logging.setLevel(level);
            okhttpBuilder.addInterceptor(logging);
        }

        // 设置代理（如果配置了的话）
        if (option.getProxy() != null) {
            okhttpBuilder.proxy(option.getProxy());
        }
        if (option.getProxyAuthenticator() != null) {
            okhttpBuilder.proxyAuthenticator(option.getProxyAuthenticator());
        }

        return okhttpBuilder.build();
    }

    public static Dispatcher createDispatcher(OkHttpOption option) {
        Dispatcher dispatcher;
        if (option.getExecutorService() != null) {
            dispatcher = new Dispatcher(option.getExecutorService());
        } else {
            ExecutorOption executorOption = option.getExecutorOption();
            // The executor option must be set on this path. A SynchronousQueue with AbortPolicy
            // holds no tasks in a queue: once maximumPoolSize threads are busy, the next task is
            // rejected with RejectedExecutionException.
            dispatcher = new Dispatcher(new ThreadPoolExecutor(
                    executorOption.getCorePoolSize(),
                    executorOption.getMaximumPoolSize(),
                    executorOption.getKeepAliveTime().getSeconds(),
                    TimeUnit.SECONDS,
                    new SynchronousQueue<>(),
                    createThreadFactory(),
                    new ThreadPoolExecutor.AbortPolicy()
            ));
        }
        // These limits cap the asynchronous calls the dispatcher runs at once.
        dispatcher.setMaxRequests(option.getMaxAsyncRequests());
        dispatcher.setMaxRequestsPerHost(option.getMaxAsyncRequestsPerHost());
        return dispatcher;
    }


    private static ThreadFactory createThreadFactory() {
        // The counter goes up once per pool, so the second pool created gives its threads the
        // prefix tao-agent-client-2-.
        return new ThreadFactoryBuilder()
                .setNameFormat("tao-agent-client-" + counter.incrementAndGet() + "-%d")
                .build();
    }

}
