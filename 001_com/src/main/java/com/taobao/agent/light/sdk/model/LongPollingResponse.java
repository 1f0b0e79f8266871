/*
 * One page of a long-polling fetch: the agent outputs gathered so far, the offset to request on
 * the next call, and whether the stream has finished.
 */
package com.taobao.agent.light.sdk.model;

import com.taobao.agent.light.sdk.util.MixUtils;

import java.util.ArrayList;
import java.util.List;

import javax.validation.constraints.NotNull;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder(toBuilder = true)
@NoArgsConstructor
@AllArgsConstructor
public class LongPollingResponse {

    /**
     * Agent 的输出消息
     */
    @NotNull
    @Builder.Default
    private List<AgentOutput> outputs = new ArrayList<>();

    /**
     * 下一次拉取数据的偏移
     */
    @NotNull
    private Integer offset;

    @NotNull
    private Boolean finished;

    /**
     * Gives a primitive view of the boxed finished flag by passing it through MixUtils.isTrue.
     */
    public boolean finished() {
        return MixUtils.isTrue(finished);
    }
}
