package com.alibaba.apm.common.factory;

/**
 * The thread factory of com.taobao.eagleeye under the name the shared services use.
 */
public class NamedThreadFactory extends com.taobao.eagleeye.NamedThreadFactory {

    public NamedThreadFactory(String prefix, boolean daemon) {
        super(prefix, daemon);
    }
}
