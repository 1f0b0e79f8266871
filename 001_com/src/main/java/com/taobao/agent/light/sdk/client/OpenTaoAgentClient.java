/*
 * HTTP client for an agent service that validates credentials, stores them in the OkHttp options
 * as an auth config, and builds one OkHttpClient. The dispatcher's thread pool of that client also
 * runs long polling and is shut down by close. Every call goes through buildRequest, which posts
 * the request as JSON with a bearer key, client IP and SDK version headers, and a tracing span
 * tag. createConversation, interruptSession and longPolling block in sendRequest and parse a
 * Result body. streamCall and executeWorkflow open server-sent event streams into a Flux, and
 * streamLongPolling repeats longPolling on the dispatcher pool, advancing the offset each round.
 */
package com.taobao.agent.light.sdk.client;

import com.fasterxml.jackson.core.type.TypeReference;
import com.taobao.agent.light.sdk.common.AuthConfig;
import com.taobao.agent.light.sdk.common.Constants;
import com.taobao.agent.light.sdk.common.Environment;
import com.taobao.agent.light.sdk.common.OpenIdConfig;
import com.taobao.agent.light.sdk.common.Result;
import com.taobao.agent.light.sdk.common.SdkErrorCode;
import com.taobao.agent.light.sdk.common.SdkException;
import com.taobao.agent.light.sdk.model.AgentInput;
import com.taobao.agent.light.sdk.model.AgentOutput;
import com.taobao.agent.light.sdk.model.BaseRequest;
import com.taobao.agent.light.sdk.model.CreateConversationRequest;
import com.taobao.agent.light.sdk.model.CreateConversationResponse;
import com.taobao.agent.light.sdk.model.InterruptConversationRequest;
import com.taobao.agent.light.sdk.model.InterruptConversationResponse;
import com.taobao.agent.light.sdk.model.LongPollingRequest;
import com.taobao.agent.light.sdk.model.LongPollingResponse;
import com.taobao.agent.light.sdk.model.WorkflowInput;
import com.taobao.agent.light.sdk.model.WorkflowOutput;
import com.taobao.agent.light.sdk.okhttp.ExecutorOption;
import com.taobao.agent.light.sdk.okhttp.OkHttpClientFactory;
import com.taobao.agent.light.sdk.okhttp.OkHttpOption;
import com.taobao.agent.light.sdk.trace.EagleEyeSpan;
import com.taobao.agent.light.sdk.trace.TaoAgentSpan;
import com.taobao.agent.light.sdk.util.Assert;
import com.taobao.agent.light.sdk.util.EagleEyeUtils;
import com.taobao.agent.light.sdk.util.JsonUtils;
import com.taobao.agent.light.sdk.util.MixUtils;
import com.taobao.agent.light.sdk.util.ResponseUtils;
import com.taobao.eagleeye.EagleEye;

import java.time.Duration;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;

import lombok.ToString;
import lombok.extern.slf4j.Slf4j;

import okhttp3.ConnectionPool;
import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.sse.EventSources;

import reactor.core.publisher.Flux;
import reactor.core.scheduler.Schedulers;

/**
 * OpenTaoAgent客户端，用于调用OpenTaoAgent的API
 * 此类由开发者自行创建实例，提供了与OpenTaoAgent的交互功能
 * 使用平台签发的凭证APIKey进行鉴权
 * <p>
 * 使用方式如下（仅为伪代码供阅读）：
 * <pre>{@code
 * OpenTaoAgentClient client = OpenTaoAgentClient.builder().appKey(...).appSecret(...).build();
 * CreateConversationResponse cResponse = client.createConversation(cRequest);
 * AgentInput agentInput = ...;
 * Flux<AgentOutput> streamOutput = client.streamCall(agentInput);
 * Iterator<AgentOutput> iterator = streamOutput.toIterable().iterator();
 * while (iterator.hasNext()){
 *  logger.info("执行结果: {}",JSON.toJSONString(iterator.next()));
 * }
 * client.close();
 * }</pre>
 *
 */
@Slf4j
@ToString
public class OpenTaoAgentClient implements AutoCloseable {

    static {
        // Runs once when the class loads, before any client exists, so context propagation is set
        // up and a fixed user-data entry is already in the tracing context for the first request.
        EagleEyeUtils.initContextPropagation();
        EagleEye.putUserData("t_ai_s", "top");
    }

    /**
     * API密钥
     */
    @ToString.Exclude
    private final String apiKey;

    /**
     * 应用ID
     */
    private final String appKey;

    /**
     * 应用密钥
     */
    @ToString.Exclude
    private final String appSecret;

    /**
     * OpenId配置
     */
    private final OpenIdConfig openIdConfig;

    /**
     * 基础URL: TAO_AGENT_BASE_URL when set, else the host of TAO_AGENT_ENVIRONMENT
     */
    private final String baseUrl = System.getenv().getOrDefault(Constants.BASE_URL_ENV,
            Environment.fromEnvironment().getBaseUrl());

    /**
     * HTTP客户端配置选项
     */
    private final OkHttpOption httpOption;

    /**
     * Built once in the constructor from httpOption after the auth config has been stored on it;
     * every call and event source of this instance shares it.
     */
    private final OkHttpClient client;

    /**
     * The OkHttp dispatcher's own pool rather than a separate one: streamLongPolling runs its
     * blocking loop on it, getDiagnostics reads its counters, and close shuts it down.
     */
    private final ExecutorService executorService;

    /**
     * 构造函数
     * 创建OpenTaoAgent客户端，允许通过Builder进行便捷配置
     * <pre>{@code
     *  OpenTaoAgentClient client = OpenTaoAgentClient.builder()
     *      .apiKey(...)
     *      .appKey(...)
     *      .appSecret(...)
     *      .build();
     * }</pre>
     *
     * @param apiKey              API密钥
     * @param appKey              应用ID
     * @param appSecret           应用密钥
     * @param httpOption          自定义http配置
     */
    public OpenTaoAgentClient(String apiKey, String appKey, String appSecret,
                              OkHttpOption httpOption) throws SdkException {
        // Passes no OpenId config, so the auth config built later carries only appKey and
        // appSecret.
        this(apiKey, appKey, appSecret, httpOption, null);
    }

    /**
     * 构造函数（内部使用，通过Builder创建实例）
     * 初始化OpenTaoAgent客户端，验证必要参数并配置HTTP客户端
     *
     * @param apiKey              API密钥
     * @param appKey              应用ID
     * @param appSecret           应用密钥
     * @param httpOption          自定义http配置
     * @param openIdConfig        OpenId配置
     * @throws SdkException 当参数验证失败时抛出
     */
    public OpenTaoAgentClient(String apiKey, String appKey, String appSecret,
                              OkHttpOption httpOption, OpenIdConfig openIdConfig) throws SdkException {
        // apiKey is not checked here and may be null, as long as each request carries its own key,
        // because buildRequest checks the key per request.
        this.apiKey = apiKey;
        this.appKey = Assert.notBlank(appKey, () -> SdkException.ofParamError("appKey cannot be blank"));
        this.appSecret = Assert.notBlank(appSecret, () -> SdkException.ofParamError("appSecret cannot be blank"));
        this.httpOption = Assert.notNull(httpOption, () -> SdkException.ofParamError("httpOption cannot be null"));
        // Must run before buildAuthConfig, which reads the processed config rather than the
        // argument.
        this.openIdConfig = processOpenIdConfig(openIdConfig, appKey, appSecret);
        // The auth config is written into the caller's httpOption object itself, before
        // OkHttpClientFactory.create receives that object; moving this line below the factory call
        // would hand the factory options without it.
        httpOption.setAuthConfig(this.buildAuthConfig(this.openIdConfig));
        this.client = OkHttpClientFactory.create(apiKey, this.httpOption);
        this.executorService = client.dispatcher().executorService();
    }

    /**
     * 处理OpenId配置
     * 未提供OpenId配置时返回null，未设置的OpenId应用ID和密钥使用默认值补齐
     *
     * @param openIdConfig OpenId配置
     * @param defaultAppKey 默认应用ID
     * @param defaultAppSecret 默认应用密钥
     * @return 处理后的OpenId配置
     */
    private OpenIdConfig processOpenIdConfig(OpenIdConfig openIdConfig, String defaultAppKey, String defaultAppSecret) {
        if (openIdConfig == null) {
            return null;
        }

        // The passed config object is changed in place: a null OpenId key or secret is replaced by
        // the client's appKey or appSecret, while non-null values, even blank ones, are kept.
        if (openIdConfig.getOpenIdAppKey() == null) {
            openIdConfig.setOpenIdAppKey(defaultAppKey);
        }
        if (openIdConfig.getOpenIdAppSecret() == null) {
            openIdConfig.setOpenIdAppSecret(defaultAppSecret);
        }
        return openIdConfig;
    }

    /**
     * 构建鉴权配置
     * 根据客户端配置和OpenId配置构建AuthConfig对象
     *
     * @param openIdConfig OpenId配置
     * @return 构建好的AuthConfig对象
     */
    private AuthConfig buildAuthConfig(OpenIdConfig openIdConfig) {
        // Without an OpenId config, the OpenId fields are left unset on the auth config.
        if (openIdConfig == null) {
            return AuthConfig.builder().appKey(this.appKey).appSecret(this.appSecret).build();
        }

        return AuthConfig.builder()
                .appKey(this.appKey)
                .appSecret(this.appSecret)
                .openIdAppKey(Optional.ofNullable(openIdConfig.getOpenIdAppKey()).orElse(this.appKey))
                .openIdAppSecret(Optional.ofNullable(openIdConfig.getOpenIdAppSecret()).orElse(this.appSecret))
                .build();
    }

    /**
     * 创建对话会话
     * 初始化一个新的会话，用于后续的智能体调用
     *
     * @param req 创建对话会话的请求参数
     * @return CreateConversationResponse 创建会话的响应结果
     * @throws SdkException 当请求无效或服务端错误时抛出
     */
    public CreateConversationResponse createConversation(CreateConversationRequest req) throws SdkException {
        // Blocks on the calling thread until sendRequest has parsed the body against the
        // create-conversation result type.
        String url = this.baseUrl + "/open/api/v1/agents/createConversation";
        Request request = buildRequest(url, req);
        return sendRequest(request, Constants.CREATE_CONVERSATION_RESPONSE_RESULT);
    }

    /**
     * 中断会话
     * 中断一个正在执行的会话
     *
     * @param req 中断会话的请求参数
     * @return 中断会话的响应结果
     * @throws SdkException 当请求无效或服务端错误时抛出
     */
    public InterruptConversationResponse interruptSession(InterruptConversationRequest req) throws SdkException {
        String url = this.baseUrl + "/open/api/v1/agents/interruptConversation";
        Request request = buildRequest(url, req);
        return sendRequest(request, Constants.INTERRUPT_CONVERSATION_RESPONSE_RESULT);
    }

    /**
     * 流式调用智能体
     * 以流式方式调用智能体，处理响应事件并返回结果
     *
     * @param input 智能体输入参数，包含要处理的请求内容
     * @return 返回流式处理的智能体响应，可以逐个获取结果
     */
    public Flux<AgentOutput> streamCall(AgentInput input) {
        // ACCEPT keeps every callback default.
        return streamCall(input, LongPollingCallback.ACCEPT);
    }

    /**
     * 流式调用智能体
     * 以流式方式调用智能体，处理响应事件并返回结果
     *
     * @param input 智能体输入参数，包含要处理的请求内容
     * @param callback 回调函数
     * @return 返回流式处理的智能体响应，可以逐个获取结果
     */
    public Flux<AgentOutput> streamCall(AgentInput input, LongPollingCallback callback) {
        String url = this.baseUrl + "/open/api/v1/agents/streamCall";
        // Saved so the finally block can put back the caller's tracing RPC context, whatever
        // buildRequest changed in it. The restore happens when this method returns, before anyone
        // subscribes.
        Object preContext = EagleEye.getRpcContext();
        try {
            // Built eagerly, outside the Flux: a missing apiKey or a serialization failure comes
            // back as Flux.error instead of being thrown, and every subscription reuses this one
            // request and its span tag.
            Request request = buildRequest(url, input);
            // Nothing is sent until subscription; each subscriber opens its own event source on
            // the shared client and hands the sink to a new listener.
            return Flux.create(sink -> {
                try {
                    EventSources.createFactory(client)
                            .newEventSource(request, new StreamCallEventSourceListener(input, callback, sink, this));
                } catch (Exception ex) {
                    // Only failures while opening the stream land here, and they end the Flux with
                    // UNKNOWN_ERROR.
                    sink.error(new SdkException(ex, SdkErrorCode.UNKNOWN_ERROR.getValue()));
                }
            });
        } catch (SdkException e) {
            return Flux.error(e);
        } finally {
            // Runs on both the normal return and the Flux.error path.
            EagleEye.setRpcContext(preContext);
        }
    }

    /**
     * 执行工作流
     * 以流式方式执行工作流，处理响应事件并返回结果
     *
     * @param input 工作流输入参数
     * @return 返回流式处理的工作流响应，可以逐个获取结果
     */
    public Flux<WorkflowOutput> executeWorkflow(WorkflowInput input) {
        // Same shape as streamCall, with a workflow listener and no callback.
        String url = this.baseUrl + "/open/api/v1/workflow/execute";
        Object preContext = EagleEye.getRpcContext();
        try {
            Request request = buildRequest(url, input);
            return Flux.create(sink -> {
                try {
                    EventSources.createFactory(client)
                            .newEventSource(request, new WorkflowStreamCallEventSourceListener(input, sink, this));
                } catch (Exception ex) {
                    sink.error(new SdkException(ex, SdkErrorCode.UNKNOWN_ERROR.getValue()));
                }
            });
        } catch (SdkException e) {
            return Flux.error(e);
        } finally {
            EagleEye.setRpcContext(preContext);
        }
    }

    /**
     * 流式长轮询
     * 以长轮询方式轮询结果
     *
     * @param req 长轮询请求参数，包含偏移量等配置
     * @return 返回流式处理的长轮询响应，可以逐个获取结果
     */
    public Flux<AgentOutput> streamLongPolling(LongPollingRequest req) {
        // With ACCEPT, polling goes on until a response reports finished or the Flux is cancelled.
        return streamLongPolling(req, LongPollingCallback.ACCEPT);
    }

    /**
     * 流式长轮询
     * 以长轮询方式轮询结果
     *
     * @param req 长轮询请求参数，包含偏移量等配置
     * @param callback 回调函数，用于自定义轮询行为
     * @return 返回流式处理的长轮询响应，可以逐个获取结果
     */
    public Flux<AgentOutput> streamLongPolling(LongPollingRequest req,
                                               LongPollingCallback callback) {
        // The loop blocks on each longPolling call, so subscribeOn below moves it off the
        // subscriber's thread onto the client's dispatcher pool.
        return Flux.<AgentOutput>create(sink -> {
                    try {
                        LongPollingRequest request = req;
                        // Checked before every poll: cancelling the Flux or onRequest returning
                        // false ends the loop, and the Flux then completes normally.
                        while (!sink.isCancelled() && callback.onRequest(request)) {
                            LongPollingResponse response = longPolling(request);
                            // A rejected response stops the loop before its outputs are emitted or
                            // its offset is used.
                            if (!callback.onResponse(request, response)) {
                                break;
                            }

                            response.getOutputs().forEach(sink::next);
                            // The next poll starts from the offset the server returned: a response
                            // with offset 20 makes the next request a copy of this one with offset
                            // 20, with all other fields kept by toBuilder.
                            request = request.toBuilder().offset(response.getOffset()).build();

                            // Checked after emitting, so the outputs of the final response still
                            // reach the subscriber.
                            if (response.finished()) {
                                break;
                            }
                        }
                        // Reached when a response is finished, when either callback rejects, and
                        // on cancellation.
                        sink.complete();
                    } catch (Exception ex) {
                        // Any failure, including an SdkException from longPolling, is wrapped
                        // again as UNKNOWN_ERROR; onException receives the first request, not the
                        // one with the advanced offset.
                        SdkException se = new SdkException(ex, SdkErrorCode.UNKNOWN_ERROR.getValue());
                        callback.onException(req, se);
                        sink.error(se);
                    }
                })
                .subscribeOn(Schedulers.fromExecutorService(executorService));
    }


    /**
     * 长轮询
     * 以长轮询方式轮询结果
     *
     * @param req 长轮询请求参数，包含偏移量等配置
     * @return 返回长轮询响应
     */
    public LongPollingResponse longPolling(LongPollingRequest req) throws SdkException {
        String url = this.baseUrl + "/open/api/v1/agents/longPolling";
        Request request = buildRequest(url, req);
        return sendRequest(request, Constants.LONG_POLLING_RESPONSE_RESULT);
    }

    private Request buildRequest(String url, BaseRequest req) throws SdkException {
        try {
            // A blank per-request apiKey falls back to the client's key; if the result is null,
            // the check fails.
            String requestApiKey = Assert.notNull(MixUtils.defaultIfBlank(req.getApiKey(), this.apiKey),
                    () -> SdkException.ofParamError("apiKey cannot be blank"));
            // Every endpoint is a JSON POST, and the request carries req.stream() as a tag of type
            // Boolean.
            Request request =  new Request.Builder()
                    .url(url)
                    .post(RequestBody.create(Constants.APPLICATION_JSON, JsonUtils.toJSONString(req)))
                    .header(Constants.AUTHORIZATION, "Bearer " + requestApiKey)
                    .header(Constants.X_REAL_IP, MixUtils.getLocalIp())
                    .header(Constants.SDK_VERSION, Constants.VERSION)
                    .tag(Boolean.class, req.stream())
                    .build();
            // The span is started from the finished request and attached through newBuilder, which
            // keeps the URL, body, headers and Boolean tag of the first build.
            return request.newBuilder()
                    .tag(TaoAgentSpan.class, EagleEyeSpan.start(request))
                    .build();
        } catch (Throwable t) {
            // Every failure, including the apiKey check above, is rewrapped with PARAM_ERROR and
            // the original as its cause.
            throw new SdkException(t, SdkErrorCode.PARAM_ERROR.getValue());
        }
    }

    private <T> T sendRequest(Request request, TypeReference<Result<T>> bodyType) throws SdkException {
        try {
            // try-with-resources closes the response, and with it the body, whether parsing
            // succeeds or throws.
            try (Response response = client.newCall(request).execute()) {
                return ResponseUtils.parseResult(response, bodyType);
            }
        } catch (Throwable t) {
            // Any failure is rewrapped as NETWORK_ERROR, with the original kept as the cause; an
            // SdkException from parsing keeps its own status (see SdkException).
            throw new SdkException(t, SdkErrorCode.NETWORK_ERROR.getValue());
        }
    }

    /**
     * 获取SDK客户端诊断信息
     * 返回配置、运行时状态等诊断数据
     *
     * @return ClientDiagnostics 包含配置、运行时状态等诊断数据的对象
     */
    public ClientDiagnostics getDiagnostics() {
        // Config values come from httpOption and are truncated to whole seconds: a 1500 ms read
        // timeout reports 1. The runtime counts are a snapshot of the dispatcher and connection
        // pool at the moment of the call.
        Dispatcher dispatcher = client.dispatcher();
        ConnectionPool connectionPool = client.connectionPool();

        // 配置信息
        ClientDiagnostics.ConfigInfo.ConfigInfoBuilder configBuilder = ClientDiagnostics.ConfigInfo.builder()
                .connectTimeoutSeconds(httpOption.getConnectTimeout().getSeconds())
                .readTimeoutSeconds(httpOption.getReadTimeout().getSeconds())
                .writeTimeoutSeconds(httpOption.getWriteTimeout().getSeconds())
                .connectionIdleTimeoutSeconds(httpOption.getConnectionIdleTimeout().getSeconds())
                .connectionPoolSize(httpOption.getConnectionPoolSize())
                .maxAsyncRequests(httpOption.getMaxAsyncRequests())
                .maxAsyncRequestsPerHost(httpOption.getMaxAsyncRequestsPerHost())
                .baseUrl(this.baseUrl);

        // 线程池配置（如果可用）
        ExecutorOption executorOption = httpOption.getExecutorOption();
        // Pool settings are reported only when an ExecutorOption is set; a missing keep-alive time
        // reports 0.
        if (executorOption != null) {
            configBuilder.corePoolSize(executorOption.getCorePoolSize())
                    .maximumPoolSize(executorOption.getMaximumPoolSize())
                    .keepAliveTimeSeconds(executorOption.getKeepAliveTime() != null
                            ? executorOption.getKeepAliveTime().getSeconds() : 0);
        }

        // 运行时信息
        ClientDiagnostics.RuntimeInfo.RuntimeInfoBuilder runtimeBuilder = ClientDiagnostics.RuntimeInfo.builder()
                .runningCallsCount(dispatcher.runningCallsCount())
                .queuedCallsCount(dispatcher.queuedCallsCount())
                .idleConnectionCount(connectionPool.idleConnectionCount())
                .totalConnectionCount(connectionPool.connectionCount());

        // 线程池运行信息（如果使用ThreadPoolExecutor）
        if (this.executorService instanceof ThreadPoolExecutor) {
            // Only a ThreadPoolExecutor exposes these counters; with any other pool type they stay
            // unset on the builder.
            ThreadPoolExecutor tpe = (ThreadPoolExecutor) this.executorService;
            runtimeBuilder.activeThreadCount(tpe.getActiveCount())
                    .poolSize(tpe.getPoolSize())
                    .queueSize(tpe.getQueue().size())
                    .completedTaskCount(tpe.getCompletedTaskCount())
                    .totalTaskCount(tpe.getTaskCount());
        }

        return ClientDiagnostics.builder()
                .config(configBuilder.build())
                .runtime(runtimeBuilder.build())
                .build();
    }

    /**
     * 关闭客户端资源
     * 关闭内部OkHttpClient调度器使用的线程池
     */
    @Override
    public void close() {
        // shutdown lets running and queued tasks finish but accepts no new ones, so polls or async
        // calls started after close are rejected by the pool. The connection pool is not touched
        // here.
        this.executorService.shutdown();
    }

    /**
     * 获取OpenTaoAgent客户端构建器
     * 返回一个客户端构建器用于配置和创建OpenTaoAgent客户端实例
     *
     * @return 返回一个OpenTaoAgent客户端构建器实例，用于配置和构建客户端
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * OpenTaoAgent客户端构建器，提供流畅的API来配置和创建客户端
     */
    public static class Builder {
        /**
         * API密钥，默认使用Constants.API_KEY
         */
        private String apiKey = Constants.API_KEY;

        /**
         * 应用ID
         */
        private String appKey;

        /**
         * 应用密钥
         */
        private String appSecret;

        /**
         * OpenId配置
         */
        private OpenIdConfig openIdConfig;

        /**
         * HTTP客户端配置，默认使用默认配置
         */
        private OkHttpOption httpOption = OkHttpOption._default();

        /**
         * Private, so instances come only from OpenTaoAgentClient.builder().
         */
        private Builder() {
        }

        /**
         * 设置API密钥
         *
         * @param apiKey API密钥
         * @return Builder实例，用于链式调用
         */
        public Builder apiKey(String apiKey) {
            this.apiKey = apiKey;
            return this;
        }

        /**
         * 设置应用ID
         *
         * @param appKey 应用ID
         * @return Builder实例，用于链式调用
         */
        public Builder appKey(String appKey) {
            this.appKey = appKey;
            return this;
        }

        /**
         * 设置应用密钥
         *
         * @param appSecret 应用密钥
         * @return Builder实例，用于链式调用
         */
        public Builder appSecret(String appSecret) {
            this.appSecret = appSecret;
            return this;
        }

        /**
         * 设置OpenId配置
         *
         * @param openIdConfig OpenId配置
         * @return Builder实例，用于链式调用
         */
        public Builder openIdConfig(OpenIdConfig openIdConfig) {
            this.openIdConfig = openIdConfig;
            return this;
        }

        /**
         * 设置HTTP客户端配置
         *
         * @param httpOption HTTP客户端配置
         * @return Builder实例，用于链式调用
         */
        public Builder httpOption(OkHttpOption httpOption) {
            this.httpOption = httpOption;
            return this;
        }

        /**
         * 设置最大异步请求数
         *
         * @param maxAsyncRequests 最大异步请求数
         * @return Builder实例，用于链式调用
         */
        public Builder maxAsyncRequests(int maxAsyncRequests) {
            // httpOption(null) may have cleared the options, so a fresh default is made first; the
            // other sizing and timeout setters below do the same.
            if (this.httpOption == null) {
                this.httpOption = OkHttpOption._default();
            }
            this.httpOption.setMaxAsyncRequests(maxAsyncRequests);
            return this;
        }

        /**
         * 设置每个主机的最大异步请求数
         *
         * @param maxAsyncRequestsPerHost 每个主机的最大异步请求数
         * @return Builder实例，用于链式调用
         */
        public Builder maxAsyncRequestsPerHost(int maxAsyncRequestsPerHost) {
            if (this.httpOption == null) {
                this.httpOption = OkHttpOption._default();
            }
            this.httpOption.setMaxAsyncRequestsPerHost(maxAsyncRequestsPerHost);
            return this;
        }

        /**
         * 设置连接池大小
         *
         * @param connectionPoolSize 连接池大小
         * @return Builder实例，用于链式调用
         */
        public Builder connectionPoolSize(int connectionPoolSize) {
            if (this.httpOption == null) {
                this.httpOption = OkHttpOption._default();
            }
            this.httpOption.setConnectionPoolSize(connectionPoolSize);
            return this;
        }

        /**
         * 设置读取超时时间
         *
         * @param readTimeoutSeconds    读取超时时间（秒）
         * @return Builder实例，用于链式调用
         */
        public Builder readTimeout(int readTimeoutSeconds) {
            if (this.httpOption == null) {
                this.httpOption = OkHttpOption._default();
            }
            // Takes whole seconds only: 30 becomes a 30-second Duration. connectTimeout and
            // writeTimeout convert the same way.
            this.httpOption.setReadTimeout(Duration.ofSeconds(readTimeoutSeconds));
            return this;
        }

        /**
         * 设置连接超时时间
         *
         * @param connectTimeoutSeconds 连接超时时间（秒）
         * @return Builder实例，用于链式调用
         */
        public Builder connectTimeout(int connectTimeoutSeconds) {
            if (this.httpOption == null) {
                this.httpOption = OkHttpOption._default();
            }
            this.httpOption.setConnectTimeout(Duration.ofSeconds(connectTimeoutSeconds));
            return this;
        }

        /**
         * 设置写入超时时间
         *
         * @param writeTimeoutSeconds   写入超时时间（秒）
         * @return Builder实例，用于链式调用
         */
        public Builder writeTimeout(int writeTimeoutSeconds) {
            if (this.httpOption == null) {
                this.httpOption = OkHttpOption._default();
            }
            this.httpOption.setWriteTimeout(Duration.ofSeconds(writeTimeoutSeconds));
            return this;
        }

        /**
         * 构建OpenTaoAgent客户端实例
         *
         * @return 配置好的OpenTaoAgent客户端实例
         * @throws SdkException 当必需参数缺失时抛出
         */
        public OpenTaoAgentClient build() {
            // 验证必要参数
            if (appKey == null || appKey.trim().isEmpty()) {
                // Trimmed here, so a whitespace-only appKey fails with a message naming the setter
                // before the constructor is reached.
                throw SdkException.ofParamError("appKey不能为空，请通过appKey()方法设置");
            }
            if (appSecret == null || appSecret.trim().isEmpty()) {
                throw SdkException.ofParamError("appSecret不能为空，请通过appSecret()方法设置");
            }

            // apiKey is passed on unchecked. httpOption is null only if httpOption(null) was the
            // last option call, and the constructor then rejects it.
            return new OpenTaoAgentClient(this.apiKey, this.appKey, this.appSecret, this.httpOption, this.openIdConfig);
        }
    }
}
