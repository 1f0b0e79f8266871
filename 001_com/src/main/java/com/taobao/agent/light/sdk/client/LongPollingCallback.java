/*
 * Hooks that steer the client's long-polling loop: onRequest gates each poll, onResponse decides
 * whether a response is used, and onException is told of a failure. ACCEPT keeps the defaults and
 * always continues, while REJECT makes the loop complete before its first poll.
 */
package com.taobao.agent.light.sdk.client;

import com.taobao.agent.light.sdk.common.SdkException;
import com.taobao.agent.light.sdk.model.LongPollingRequest;
import com.taobao.agent.light.sdk.model.LongPollingResponse;

public interface LongPollingCallback {
    LongPollingCallback ACCEPT = new LongPollingCallback() {};
    LongPollingCallback REJECT = new LongPollingCallback() {
        @Override
        public boolean onRequest(LongPollingRequest req) {
            return false;
        }

        @Override
        public boolean onResponse(LongPollingRequest req, LongPollingResponse resp) {
            return false;
        }
    };

    default boolean onRequest(LongPollingRequest req) {
        return true;
    }

    default boolean onResponse(LongPollingRequest req, LongPollingResponse resp) {
        return true;
    }

    default void onException(LongPollingRequest req, SdkException ex) {
    }
}
