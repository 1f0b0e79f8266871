/*
 * Holds the app credentials and signing settings; the builder defaults algorithm to HMAC-SHA256
 * and version to v1, and toString leaves out both secrets.
 */
package com.taobao.agent.light.sdk.common;

import lombok.Builder;
import lombok.Data;
import lombok.ToString;

@Builder
@Data
public class AuthConfig {
    private String appKey;
    @ToString.Exclude
    private String appSecret;
    @Builder.Default
    private String algorithm = "HMAC-SHA256";
    @Builder.Default
    private String version = "v1";
    private String openIdAppKey;
    @ToString.Exclude
    private String openIdAppSecret;
}
