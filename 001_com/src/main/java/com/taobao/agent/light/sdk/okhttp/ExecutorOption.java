/*
 * Holds the core size, maximum size and idle keep-alive of the thread pool built for the HTTP
 * dispatcher.
 */
package com.taobao.agent.light.sdk.okhttp;

import java.time.Duration;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class ExecutorOption {
    private Integer corePoolSize;
    private Integer maximumPoolSize;
    private Duration keepAliveTime;
}
