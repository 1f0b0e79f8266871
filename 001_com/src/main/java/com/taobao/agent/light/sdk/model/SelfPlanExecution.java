/*
 * Holds one planning fragment, a task description and its solving steps. Fragments merge by string
 * concatenation, so streamed pieces can be folded into one complete plan.
 */
package com.taobao.agent.light.sdk.model;

import com.taobao.agent.light.sdk.util.MixUtils;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import reactor.core.publisher.Flux;

@Data
@Builder(toBuilder = true)
@AllArgsConstructor
@NoArgsConstructor
public final class SelfPlanExecution {

    private String taskDescription;

    private String solvingSteps;

    public static SelfPlanExecution empty() {
        return new SelfPlanExecution("", "");
    }

    /**
     * Folds the list in order, starting from empty(), so an empty list yields two empty strings.
     */
    public static SelfPlanExecution aggregate(List<SelfPlanExecution> executions) {
        return executions.stream().reduce(empty(), SelfPlanExecution::aggregate);
    }

    /**
     * Flux.toStream blocks the calling thread while it iterates the flux to completion.
     */
    public static SelfPlanExecution aggregate(Flux<SelfPlanExecution> flux) {
        return flux.toStream().reduce(empty(), SelfPlanExecution::aggregate);
    }

    /**
     * Returns a new object and leaves both inputs unchanged; for example ("find","1.") plus
     * ("ing","2.") gives ("finding","1.2.").
     */
    public static SelfPlanExecution aggregate(final SelfPlanExecution acc, final SelfPlanExecution cur) {
        return new SelfPlanExecution(
                MixUtils.emptyIfNull(acc.getTaskDescription()) + MixUtils.emptyIfNull(cur.getTaskDescription()),
                MixUtils.emptyIfNull(acc.getSolvingSteps()) + MixUtils.emptyIfNull(cur.getSolvingSteps())
        );
    }
}
