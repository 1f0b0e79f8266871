/*
 * Error codes the SDK raises itself, each carrying the string that ends up in Status.errCode.
 */
package com.taobao.agent.light.sdk.common;

import com.fasterxml.jackson.annotation.JsonValue;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public enum SdkErrorCode {

    UNKNOWN_ERROR("SDK_UNKNOWN_ERROR"),
    RESPONSE_ERROR("SDK_RESPONSE_ERROR"),
    NETWORK_ERROR("SDK_NETWORK_ERROR"),
    PARAM_ERROR("SDK_PARAM_ERROR"),
    CONNECT_TIMEOUT("SDK_CONNECT_TIMEOUT"),
    READ_TIMEOUT("SDK_READ_TIMEOUT"),
    WRITE_TIMEOUT("SDK_WRITE_TIMEOUT"),
    DNS_RESOLUTION_FAILED("SDK_DNS_RESOLUTION_FAILED"),
    SSL_HANDSHAKE_FAILED("SDK_SSL_HANDSHAKE_FAILED"),
    CONNECTION_REFUSED("SDK_CONNECTION_REFUSED");

    /**
     * Jackson serializes a constant as this string, so PARAM_ERROR appears in JSON as
     * "SDK_PARAM_ERROR" and not as its enum name.
     */
    @JsonValue
    private final String value;
}
