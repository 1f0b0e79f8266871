/*
 * Holds the settings for building an OkHttp client. Its hand-written getters resolve each value in
 * the same order: a field set by the builder, setter or constructor wins, otherwise an environment
 * variable is read, otherwise a built-in default applies. So a null field means "not configured"
 * rather than "off", and the same getter can answer differently when the process environment
 * differs. Lombok supplies the builder, constructors, setters and the remaining getters, skipping
 * the getters written here.
 */
package com.taobao.agent.light.sdk.okhttp;

import com.taobao.agent.light.sdk.common.AuthConfig;
import com.taobao.agent.light.sdk.util.MixUtils;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.SneakyThrows;
import lombok.ToString;

import okhttp3.Authenticator;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.logging.HttpLoggingInterceptor;

/**
 * okHttp option
 *
 */
@Getter
@Setter
@EqualsAndHashCode
@AllArgsConstructor
@NoArgsConstructor
@Builder
@ToString
public class OkHttpOption {
    private OkHttpClient okHttpClient;

    private static final String PROXY_HOST_ENV = "TAO_AGENT_PROXY_HOST";

    private static final String PROXY_PORT_ENV = "TAO_AGENT_PROXY_PORT";

    /**
     * Used only when a proxy host is known but neither the field nor TAO_AGENT_PROXY_PORT gives a
     * port.
     */
    private static final Integer DEFAULT_PROXY_PORT = 443;

    private String proxyHost;

    private Integer proxyPort;

    private Authenticator proxyAuthenticator;

    private static final String CONNECTION_IDLE_TIMEOUT_ENV = "TAO_AGENT_CONNECTION_IDLE_TIME";

    private static final String CONNECTION_TIMEOUT_ENV = "TAO_AGENT_CONNECTION_TIMEOUT";

    private static final String WRITE_TIMEOUT_ENV = "TAO_AGENT_WRITE_TIMEOUT";

    private static final String READ_TIMEOUT_ENV = "TAO_AGENT_READ_TIMEOUT";

    private static final Duration DEFAULT_CONNECTION_IDLE_TIMEOUT = Duration.ofSeconds(300);
    private static final Duration DEFAULT_CONNECT_TIMEOUT = Duration.ofSeconds(10);
    private static final Duration DEFAULT_WRITE_TIMEOUT = Duration.ofSeconds(60);
    private static final Duration DEFAULT_READ_TIMEOUT = Duration.ofSeconds(600);
    /**
     * Timeout fields are read through getDuration, so leaving one null defers to its environment
     * variable, taken as whole seconds.
     */
    private Duration connectionIdleTimeout;

    private Duration connectTimeout;

    private Duration writeTimeout;

    private Duration readTimeout;

    private static final String HTTP_LOGGING_LEVEL_ENV = "TAO_AGENT_HTTP_LOGGING_LEVEL";
    private static final String DEFAULT_NETWORK_LOGGING_LEVEL = "NONE";

    private String httpLoggingLevel;

    private static final HttpLoggingInterceptor.Logger DEFAULT_HTTP_LOGGER = HttpLoggingInterceptor.Logger.DEFAULT;

    private HttpLoggingInterceptor.Logger httpLogger;

    private static final String CONNECTION_POOL_SIZE_ENV = "TAO_AGENT_CONNECTION_POOL_SIZE";
    private static final Integer DEFAULT_CONNECTION_POOL_SIZE = 32;

    private Integer connectionPoolSize;

    private static final String MAX_ASYNC_REQUESTS_ENV = "TAO_AGENT_MAX_ASYNC_REQUESTS";
    private static final Integer DEFAULT_MAX_ASYNC_REQUESTS = 32;

    private Integer maxAsyncRequests;

    private static final String MAX_ASYNC_REQUESTS_PER_HOST_ENV = "TAO_AGENT_MAX_ASYNC_REQUESTS_PER_HOST";
    private static final Integer DEFAULT_MAX_ASYNC_REQUESTS_PER_HOST = 32;
    private Integer maxAsyncRequestsPerHost;

    private ExecutorService executorService;

    private static final ExecutorOption DEFAULT_EXECUTOR_OPTION = new ExecutorOption(0, Integer.MAX_VALUE, Duration.ofSeconds(60));

    private ExecutorOption executorOption;

    private List<String> protocols;

    private List<Interceptor> interceptors;

    private String projectEnv;

    private AuthConfig authConfig;

    private Duration pingInterval;

    /**
     * Returns an instance with every field null, so each resolving getter falls through to the
     * environment or its default.
     */
    public static OkHttpOption _default() {
        return new OkHttpOption();
    }

    /**
     * Sets only the client; all other settings stay null and resolve as in _default.
     */
    public OkHttpOption(OkHttpClient okHttpClient) {
        this.okHttpClient = okHttpClient;
    }

    public Duration getConnectTimeout() {
        return getDuration(connectTimeout, DEFAULT_CONNECT_TIMEOUT, CONNECTION_TIMEOUT_ENV);
    }

    public Duration getWriteTimeout() {
        return getDuration(writeTimeout, DEFAULT_WRITE_TIMEOUT, WRITE_TIMEOUT_ENV);
    }
    public Duration getReadTimeout() {
        return getDuration(readTimeout, DEFAULT_READ_TIMEOUT, READ_TIMEOUT_ENV);
    }

    public Duration getConnectionIdleTimeout() {
        return getDuration(connectionIdleTimeout, DEFAULT_CONNECTION_IDLE_TIMEOUT, CONNECTION_IDLE_TIMEOUT_ENV);
    }

    /**
     * Integer.parseInt throws NumberFormatException both for a non-numeric value and for null,
     * which System.getenv returns when the variable is unset, so both cases yield defaultValue.
     * Example: TAO_AGENT_READ_TIMEOUT=30 gives 30 seconds, while "30s" or an unset variable gives
     * the 600-second default.
     */
    private Duration getDuration(Duration target, Duration defaultValue, String env){
        if (target == null) {
            try {
                long dur = Integer.parseInt(System.getenv(env));
                return Duration.ofSeconds(dur);
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }
        return target;
    }

    public String getProxyHost() {
        if (null != proxyHost) {
            return proxyHost;
        }
        return System.getenv(PROXY_HOST_ENV);
    }

    /**
     * A malformed TAO_AGENT_PROXY_PORT is not caught here, so the NumberFormatException reaches
     * the caller, unlike in the timeout and pool getters.
     */
    public Integer getProxyPort() {
        if (null != proxyPort) {
            return proxyPort;
        }
        String envPort = System.getenv(PROXY_PORT_ENV);
        if (null == envPort) {
            return DEFAULT_PROXY_PORT;
        }
        return Integer.parseInt(envPort);
    }

    /**
     * Returns null, meaning no proxy, when no host comes from the field or TAO_AGENT_PROXY_HOST.
     * Example: a host with the port field and variable both unset gives an HTTP proxy at that host
     * on port 443.
     */
    public Proxy getProxy() {
        String host = getProxyHost();
        if (null != host) {
            return new Proxy(Proxy.Type.HTTP, new InetSocketAddress(host, getProxyPort()));
        }
        return null;
    }

    /**
     * An explicit field is returned unchecked, but the environment value must exactly equal a
     * HttpLoggingInterceptor.Level constant name; the match is case-sensitive, so "BODY" is kept
     * while "body" falls back to "NONE".
     */
    public String getHttpLoggingLevel() {
        if (null != httpLoggingLevel) {
            return httpLoggingLevel;
        }
        String level = System.getenv().getOrDefault(HTTP_LOGGING_LEVEL_ENV, DEFAULT_NETWORK_LOGGING_LEVEL);
        if (Arrays.stream(HttpLoggingInterceptor.Level.values()).map(Enum::name).anyMatch(l -> l.equals(level))) {
            return level;
        }
        return DEFAULT_NETWORK_LOGGING_LEVEL;
    }

    public HttpLoggingInterceptor.Logger getHttpLogger() {
        return null != httpLogger ? httpLogger : DEFAULT_HTTP_LOGGER;
    }

    /**
     * Same fallback rule as getDuration: an unset or non-numeric variable gives 32. The two
     * async-request getters below behave the same way.
     */
    public Integer getConnectionPoolSize(){
        try {
            if (null != connectionPoolSize) {
                return connectionPoolSize;
            }
            return Integer.parseInt(System.getenv(CONNECTION_POOL_SIZE_ENV));
        } catch (NumberFormatException e) {
            return DEFAULT_CONNECTION_POOL_SIZE;
        }
    }

    public Integer getMaxAsyncRequests(){
        try {
            if (null != maxAsyncRequests) {
                return maxAsyncRequests;
            }
            return Integer.parseInt(System.getenv(MAX_ASYNC_REQUESTS_ENV));
        } catch (NumberFormatException e) {
            return DEFAULT_MAX_ASYNC_REQUESTS;
        }
    }

    public Integer getMaxAsyncRequestsPerHost(){
        try {
            if (null != maxAsyncRequestsPerHost) {
                return maxAsyncRequestsPerHost;
            }
            return Integer.parseInt(System.getenv(MAX_ASYNC_REQUESTS_PER_HOST_ENV));
        } catch (NumberFormatException e) {
            return DEFAULT_MAX_ASYNC_REQUESTS_PER_HOST;
        }
    }

    /**
     * Falls back to one shared static instance, so every unconfigured option returns the same
     * object.
     */
    public ExecutorOption getExecutorOption() {
        return null != executorOption ? executorOption : DEFAULT_EXECUTOR_OPTION;
    }

    @SneakyThrows
    public List<Protocol> getProtocols() {
        // The empty case returns the immutable Collections.emptyList, so callers must not add to
        // it.
        if (MixUtils.isEmpty(protocols)) {
            return Collections.emptyList();
        }
        List<Protocol> list = new ArrayList<>();
        for (String protocol : protocols) {
            list.add(Protocol.get(protocol));
        }
        return list;
    }

}
