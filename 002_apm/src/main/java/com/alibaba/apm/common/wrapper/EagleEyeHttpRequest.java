package com.alibaba.apm.common.wrapper;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Every constructor and method throws RuntimeException, so no instance can be created and no
 * accessor ever returns. The message includes this class's loader, which shows which class loader
 * picked up this copy instead of the container's.
 */
public class EagleEyeHttpRequest {
    public EagleEyeHttpRequest() {
        // String concatenation calls the loader's toString; if the class comes from the bootstrap
        // loader, getClassLoader() returns null and the message reads "null".
        throw new RuntimeException("com.alibaba.apm.common.wrapper.EagleEyeHttpRequest was loaded by " + EagleEyeHttpRequest.class.getClassLoader() +
                ", it should be loaded by Pandora Container. " +
                "Can not load this fake sdk class. please refer to " +
                "http://git.example/middleware-container/pandora-boot/wikis/faq for the solution.");
    }

    /**
     * Keep these signatures exactly as they are, even though the bodies only throw. Compiled
     * callers link by exact parameter types, and a changed list fails with NoSuchMethodError.
     */
    public EagleEyeHttpRequest(String remoteIp, String url, String queryString, Map<String, String> headers, Map<String, List<String>> parameterMap) {
        throw new RuntimeException("com.alibaba.apm.common.wrapper.EagleEyeHttpRequest was loaded by " + EagleEyeHttpRequest.class.getClassLoader() +
                ", it should be loaded by Pandora Container. " +
                "Can not load this fake sdk class. please refer to " +
                "http://git.example/middleware-container/pandora-boot/wikis/faq for the solution.");
    }

    /**
     * The request argument is never read. The throw happens before anything is taken from it,
     * including when it is null.
     */
    public EagleEyeHttpRequest(String remoteIp, String url, String queryString, HttpServletRequest request) {
        throw new RuntimeException("com.alibaba.apm.common.wrapper.EagleEyeHttpRequest was loaded by " + EagleEyeHttpRequest.class.getClassLoader() +
                ", it should be loaded by Pandora Container. " +
                "Can not load this fake sdk class. please refer to " +
                "http://git.example/middleware-container/pandora-boot/wikis/faq for the solution.");
    }

    /**
     * Never returns, not even null. Callers always get the exception.
     */
    public String getRemoteIp() {
        throw new RuntimeException("com.alibaba.apm.common.wrapper.EagleEyeHttpRequest was loaded by " + EagleEyeHttpRequest.class.getClassLoader() +
                ", it should be loaded by Pandora Container. " +
                "Can not load this fake sdk class. please refer to " +
                "http://git.example/middleware-container/pandora-boot/wikis/faq for the solution.");
    }

    /**
     * Throws before any assignment. The class has no fields, so no state can change.
     */
    public void setRemoteIp(String remoteIp) {
        throw new RuntimeException("com.alibaba.apm.common.wrapper.EagleEyeHttpRequest was loaded by " + EagleEyeHttpRequest.class.getClassLoader() +
                ", it should be loaded by Pandora Container. " +
                "Can not load this fake sdk class. please refer to " +
                "http://git.example/middleware-container/pandora-boot/wikis/faq for the solution.");
    }

    public String getUrl() {
        throw new RuntimeException("com.alibaba.apm.common.wrapper.EagleEyeHttpRequest was loaded by " + EagleEyeHttpRequest.class.getClassLoader() +
                ", it should be loaded by Pandora Container. " +
                "Can not load this fake sdk class. please refer to " +
                "http://git.example/middleware-container/pandora-boot/wikis/faq for the solution.");
    }

    public void setUrl(String url) {
        throw new RuntimeException("com.alibaba.apm.common.wrapper.EagleEyeHttpRequest was loaded by " + EagleEyeHttpRequest.class.getClassLoader() +
                ", it should be loaded by Pandora Container. " +
                "Can not load this fake sdk class. please refer to " +
                "http://git.example/middleware-container/pandora-boot/wikis/faq for the solution.");
    }

    public String getQueryString() {
        throw new RuntimeException("com.alibaba.apm.common.wrapper.EagleEyeHttpRequest was loaded by " + EagleEyeHttpRequest.class.getClassLoader() +
                ", it should be loaded by Pandora Container. " +
                "Can not load this fake sdk class. please refer to " +
                "http://git.example/middleware-container/pandora-boot/wikis/faq for the solution.");
    }

    public void setQueryString(String queryString) {
        throw new RuntimeException("com.alibaba.apm.common.wrapper.EagleEyeHttpRequest was loaded by " + EagleEyeHttpRequest.class.getClassLoader() +
                ", it should be loaded by Pandora Container. " +
                "Can not load this fake sdk class. please refer to " +
                "http://git.example/middleware-container/pandora-boot/wikis/faq for the solution.");
    }

    /**
     * A null or empty header map makes no difference; the exception is raised first.
     */
    public void setHeaders(Map<String, String> headers) {
        throw new RuntimeException("com.alibaba.apm.common.wrapper.EagleEyeHttpRequest was loaded by " + EagleEyeHttpRequest.class.getClassLoader() +
                ", it should be loaded by Pandora Container. " +
                "Can not load this fake sdk class. please refer to " +
                "http://git.example/middleware-container/pandora-boot/wikis/faq for the solution.");
    }

    /**
     * Throws for any name, including null. No lookup takes place.
     */
    public String getHeader(String name) {
        throw new RuntimeException("com.alibaba.apm.common.wrapper.EagleEyeHttpRequest was loaded by " + EagleEyeHttpRequest.class.getClassLoader() +
                ", it should be loaded by Pandora Container. " +
                "Can not load this fake sdk class. please refer to " +
                "http://git.example/middleware-container/pandora-boot/wikis/faq for the solution.");
    }

    public void setHttpServletRequest(HttpServletRequest request) {
        throw new RuntimeException("com.alibaba.apm.common.wrapper.EagleEyeHttpRequest was loaded by " + EagleEyeHttpRequest.class.getClassLoader() +
                ", it should be loaded by Pandora Container. " +
                "Can not load this fake sdk class. please refer to " +
                "http://git.example/middleware-container/pandora-boot/wikis/faq for the solution.");
    }

    public void setParameterMap(Map<String, List<String>> parameterMap) {
        throw new RuntimeException("com.alibaba.apm.common.wrapper.EagleEyeHttpRequest was loaded by " + EagleEyeHttpRequest.class.getClassLoader() +
                ", it should be loaded by Pandora Container. " +
                "Can not load this fake sdk class. please refer to " +
                "http://git.example/middleware-container/pandora-boot/wikis/faq for the solution.");
    }

    /**
     * Throws for any name, including null. No lookup takes place.
     */
    public String getParameter(String name) {
        throw new RuntimeException("com.alibaba.apm.common.wrapper.EagleEyeHttpRequest was loaded by " + EagleEyeHttpRequest.class.getClassLoader() +
                ", it should be loaded by Pandora Container. " +
                "Can not load this fake sdk class. please refer to " +
                "http://git.example/middleware-container/pandora-boot/wikis/faq for the solution.");
    }
}
