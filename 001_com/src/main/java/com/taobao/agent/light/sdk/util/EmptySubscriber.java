/*
 * A Reactor subscriber that drains a publisher and discards both its values and its errors.
 */
package com.taobao.agent.light.sdk.util;

import lombok.extern.slf4j.Slf4j;

import reactor.core.publisher.BaseSubscriber;

@Slf4j
public final class EmptySubscriber<T> extends BaseSubscriber<T> {

    public static <T> EmptySubscriber<T> create() {
        return new EmptySubscriber<>();
    }

    /**
     * The empty override keeps BaseSubscriber's default error handling from escalating the error.
     */
    @Override
    protected void hookOnError(Throwable throwable) {}
}
