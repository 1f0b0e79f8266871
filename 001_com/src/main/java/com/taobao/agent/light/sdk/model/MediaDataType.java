/*
 * Enumerates how a media payload is carried, as a link or as Base64 text, and maps between each
 * constant and its lowercase wire string.
 */
package com.taobao.agent.light.sdk.model;

import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Optional;

import lombok.Getter;

public enum MediaDataType {

    URL("url", "链接"),
    BASE64("base64", "Base64");

    private final String value;

    @Getter
    private final String desc;

    MediaDataType(String value, String desc) {
        this.value = value;
        this.desc = desc;
    }

    @JsonValue
    public String getValue() {
        return value;
    }

    /**
     * Case-sensitive linear scan: "url" returns URL, while "URL", null or any unknown string
     * yields Optional.empty().
     */
    public static Optional<MediaDataType> of(String value) {
        for (MediaDataType type : MediaDataType.values()) {
            if (type.getValue().equals(value)) {
                return Optional.of(type);
            }
        }
        return Optional.empty();
    }
}
