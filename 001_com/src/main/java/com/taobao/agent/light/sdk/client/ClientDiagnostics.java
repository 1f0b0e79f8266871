/*
 * Holds a snapshot of client configuration and runtime counters, each built through Lombok
 * builders, and derives a health grade from them. getHealthStatus reads the runtime counters first
 * and consults the configuration only for the connection-pool check. toString calls
 * getHealthStatus, so every printed form carries the grade computed at that moment. Either nested
 * snapshot may be null, and both methods handle that.
 */
package com.taobao.agent.light.sdk.client;

import lombok.Builder;
import lombok.Data;

/**
 * 客户端诊断信息聚合类
 * 用于收集和展示客户端的运行状态与配置信息，便于监控和故障排查
 *
 */
@Data
@Builder
public class ClientDiagnostics {
    
    /**
     * 客户端配置信息 - 用于了解客户端的配置情况
     */
    private ConfigInfo config;
    
    /**
     * 运行时统计信息 - 用于了解客户端的当前运行状态
     */
    private RuntimeInfo runtime;
    
    /**
     * 检查客户端健康状态
     * 
     * @return 健康状态：HEALTHY-健康, WARNING-警告, CRITICAL-严重, UNKNOWN-未知
     */
    public HealthStatus getHealthStatus() {
        // Without runtime counters none of the checks below can run, so the grade is UNKNOWN even
        // when config is set.
        if (runtime == null) {
            return HealthStatus.UNKNOWN;
        }
        
        // 检查排队中的请求是否过多
        if (runtime.queuedCallsCount > 20) {
            // Checks run from most to least severe and return at the first match, so 25 queued
            // calls yields CRITICAL before the WARNING threshold is ever tested.
            return HealthStatus.CRITICAL;
        }
        
        // Reached only with 20 or fewer queued calls: 11 to 20 gives WARNING, while exactly 10
        // falls through to the pool check.
        if (runtime.queuedCallsCount > 10) {
            return HealthStatus.WARNING;
        }
        
        // 检查连接池使用情况
        if (runtime.idleConnectionCount == 0 && config != null && runtime.runningCallsCount >= config.maxAsyncRequests) {
            // Needs all three conditions at once, for example 0 idle connections and 64 running
            // calls against a maxAsyncRequests of 64; when config is null this check is skipped
            // and the result can be HEALTHY.
            return HealthStatus.WARNING;
        }
        
        // Reached only when at most 10 calls are queued and the pool check did not match.
        return HealthStatus.HEALTHY;
    }
    
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("ClientDiagnostics{");
        sb.append("healthStatus=").append(getHealthStatus());
        if (config != null) {
            // Nested snapshots print through their own Lombok-generated toString, listing every
            // field.
            sb.append(", config=").append(config);
        }
        if (runtime != null) {
            sb.append(", runtime=").append(runtime);
        }
        sb.append("}");
        return sb.toString();
    }
    
    /**
     * 健康状态枚举
     */
    public enum HealthStatus {
        /**
         * 健康状态 - 客户端运行正常
         */
        HEALTHY,
        
        /**
         * 警告状态 - 客户端可能存在性能问题
         */
        WARNING,
        
        /**
         * 严重状态 - 客户端存在严重问题
         */
        CRITICAL,
        
        /**
         * 未知状态 - 无法确定客户端状态
         */
        UNKNOWN
    }
    
    /**
     * 客户端配置信息
     */
    @Data
    @Builder
    public static class ConfigInfo {
        // HTTP配置 - 影响HTTP请求的发送和接收
        /**
         * 连接超时时间 - 影响客户端建立连接的等待时间
         */
        private long connectTimeoutSeconds;
        
        /**
         * 读取超时时间 - 影响客户端读取响应的等待时间
         */
        private long readTimeoutSeconds;
        
        /**
         * 写入超时时间 - 影响客户端发送请求的等待时间
         */
        private long writeTimeoutSeconds;
        
        /**
         * 连接空闲超时时间 - 影响连接池中连接的保持时间
         */
        private long connectionIdleTimeoutSeconds;
        
        /**
         * 连接池大小 - 影响客户端可以同时保持的连接数
         */
        private int connectionPoolSize;
        
        /**
         * 最大异步请求数 - 影响客户端可以同时处理的异步请求数量
         */
        private int maxAsyncRequests;
        
        /**
         * 单个主机最大异步请求数 - 影响客户端对单个主机的并发请求数
         */
        private int maxAsyncRequestsPerHost;
        
        // 线程池配置 - 影响异步任务的执行
        /**
         * 核心线程池大小 - 影响线程池的基本处理能力
         */
        private int corePoolSize;
        
        /**
         * 最大线程池大小 - 影响线程池的最大处理能力
         */
        private int maximumPoolSize;
        
        /**
         * 线程存活时间 - 影响线程池中空闲线程的保持时间
         */
        private long keepAliveTimeSeconds;
        
        // Server配置 - 影响与服务端的通信
        /**
         * 服务端基础URL - 影响客户端请求的目标地址
         */
        private String baseUrl;
    }
    
    /**
     * 运行时统计信息
     */
    @Data
    @Builder
    public static class RuntimeInfo {
        // 请求统计 - 反映客户端请求处理能力
        /**
         * 当前运行中的请求数量 - 反映客户端当前的负载情况
         */
        private int runningCallsCount;
        
        /**
         * 排队的请求数量 - 反映客户端请求积压情况
         */
        private int queuedCallsCount;
        
        // 连接池状态 - 反映客户端连接资源使用情况
        /**
         * 空闲连接数量 - 反映客户端连接资源的可用性
         */
        private int idleConnectionCount;
        
        /**
         * 总连接数量 - 反映客户端连接资源的总量
         */
        private int totalConnectionCount;
        
        // 线程池状态 - 反映客户端异步处理能力
        /**
         * 活跃线程数量 - 反映客户端当前的异步处理负载
         */
        private int activeThreadCount;
        
        /**
         * 线程池大小 - 反映客户端的异步处理能力容量
         */
        private int poolSize;
        
        /**
         * 队列大小 - 反映客户端异步任务的积压情况
         */
        private int queueSize;
        
        /**
         * 已完成的任务数 - 反映客户端异步处理的完成情况
         */
        private long completedTaskCount;
        
        /**
         * 总任务数 - 反映客户端异步处理的总体规模
         */
        private long totalTaskCount;
    }
}
