package com.taobao.agent.light.sdk.model;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * 用户上传的多模态文件
 */
@Getter
@NoArgsConstructor
@AllArgsConstructor
@Builder(toBuilder = true)
public class Media {

    /**
     * url/base64
     */
    @NotBlank
    private String data;

    /**
     * 媒体类型
     */
    @NotNull
    private MediaType mediaType;

    /**
     * 数据类型
     */
    @NotNull
    private MediaDataType dataType;
}
