/*
 * Names of the server-sent event types, as plain strings.
 */
package com.taobao.agent.light.sdk.common;

public interface SseEventType {
    String MESSAGE = "message";
    String ERROR = "error";
    String DONE = "done";
}
