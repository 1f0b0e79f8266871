package com.taobao.agent.light.sdk.common;

import lombok.Builder;
import lombok.Data;

@Builder
@Data
public class AuthConfig {
    private String appKey;
    private String appSecret;
    @Builder.Default
    private String algorithm = "HMAC-SHA256";
    @Builder.Default
    private String version = "v1";
    private String openIdAppKey;
    private String openIdAppSecret;
}
