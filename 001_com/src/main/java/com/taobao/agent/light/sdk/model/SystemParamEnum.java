/*
 * Lists system parameter keys, such as the open-id pair and the OAuth token. Jackson serializes
 * each constant as its key string, and of looks a constant up by that key.
 */
package com.taobao.agent.light.sdk.model;

import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Optional;

import javax.validation.constraints.NotNull;

import lombok.Getter;

/**
 * 系统参数
 */
public enum SystemParamEnum {

    OPEN_ID_APP_KEY("openIdAppKey", "openId使用的AppKey"),
    OPEN_ID("openId", "openId"),
    TB_OAUTH_TOKEN("tbOauthToken", "淘宝 OAuth Token"),

    ASYNC_CODE("asyncCode", "https://docs.example/nodes/async-code"),
    ;

    /**
     * The wire name, used both for JSON output and for the lookup in of.
     */
    private final String key;

    @Getter
    private final String desc;

    SystemParamEnum(String key, String desc) {
        this.key = key;
        this.desc = desc;
    }

    @JsonValue
    public String getKey() {
        return key;
    }

    /**
     * Case-sensitive scan over every constant that never returns null: an unmatched or null key
     * gives Optional.empty().
     */
    @NotNull
    public static Optional<SystemParamEnum> of(String value) {
        for (SystemParamEnum anEnum : SystemParamEnum.values()) {
            if (anEnum.getKey().equals(value)) {
                return Optional.of(anEnum);
            }
        }
        return Optional.empty();
    }
}
