package com.alibaba.apm.common.wrapper;

/**
 * Each member throws RuntimeException naming this class's loader, like the request wrapper. No
 * status code is ever stored or read.
 */
public class EagleEyeHttpResponse {
    public EagleEyeHttpResponse() {
        throw new RuntimeException("com.alibaba.apm.common.wrapper.EagleEyeHttpResponse was loaded by " + EagleEyeHttpResponse.class.getClassLoader() +
                ", it should be loaded by Pandora Container. " +
                "Can not load this fake sdk class. please refer to " +
                "http://git.example/middleware-container/pandora-boot/wikis/faq for the solution.");
    }

    /**
     * httpCode is never parsed or validated. The throw comes first, whatever its value.
     */
    public EagleEyeHttpResponse(String httpCode) {
        throw new RuntimeException("com.alibaba.apm.common.wrapper.EagleEyeHttpResponse was loaded by " + EagleEyeHttpResponse.class.getClassLoader() +
                ", it should be loaded by Pandora Container. " +
                "Can not load this fake sdk class. please refer to " +
                "http://git.example/middleware-container/pandora-boot/wikis/faq for the solution.");
    }

    /**
     * Never returns. Callers always get the exception.
     */
    public String getStatusCode() {
        throw new RuntimeException("com.alibaba.apm.common.wrapper.EagleEyeHttpResponse was loaded by " + EagleEyeHttpResponse.class.getClassLoader() +
                ", it should be loaded by Pandora Container. " +
                "Can not load this fake sdk class. please refer to " +
                "http://git.example/middleware-container/pandora-boot/wikis/faq for the solution.");
    }

    public void setStatusCode(String httpCode) {
        throw new RuntimeException("com.alibaba.apm.common.wrapper.EagleEyeHttpResponse was loaded by " + EagleEyeHttpResponse.class.getClassLoader() +
                ", it should be loaded by Pandora Container. " +
                "Can not load this fake sdk class. please refer to " +
                "http://git.example/middleware-container/pandora-boot/wikis/faq for the solution.");
    }
}
