/*
 * Holds an OpenID app key and secret; toString leaves the secret out.
 */
package com.taobao.agent.light.sdk.common;

import lombok.Builder;
import lombok.Data;
import lombok.ToString;

@Builder
@Data
public class OpenIdConfig {
    private String openIdAppKey;
    @ToString.Exclude
    private String openIdAppSecret;
}
