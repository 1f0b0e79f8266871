package com.alibaba.apm.common.wrapper;

/**
 * The status code an HTTP response ended with, as text ("200", "404").
 */
public class EagleEyeHttpResponse {

    private String statusCode;

    public EagleEyeHttpResponse() {
    }

    public EagleEyeHttpResponse(String httpCode) {
        this.statusCode = httpCode;
    }

    public String getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(String httpCode) {
        this.statusCode = httpCode;
    }
}
