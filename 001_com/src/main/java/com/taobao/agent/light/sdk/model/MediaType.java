/*
 * Enumerates media kinds (image, video, audio, document). Jackson writes each kind as its
 * lowercase value string through the @JsonValue getter, and of parses that string back to a
 * constant.
 */
package com.taobao.agent.light.sdk.model;

import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Optional;

import lombok.Getter;

public enum MediaType {

    IMAGE("image", "图片"),
    VIDEO("video", "视频"),
    AUDIO("audio", "音频"),
    DOCUMENT("document", "文档"),
    ;

    private final String value;

    @Getter
    private final String desc;

    MediaType(String value, String desc) {
        this.value = value;
        this.desc = desc;
    }

    @JsonValue
    public String getValue() {
        return value;
    }

    /**
     * Exact match only: "image" gives IMAGE, while "Image", null or an unknown kind gives empty.
     */
    public static Optional<MediaType> of(String value) {
        for (MediaType type : MediaType.values()) {
            if (type.getValue().equals(value)) {
                return Optional.of(type);
            }
        }
        return Optional.empty();
    }
}
