package com.alibaba.fastjson.serializer;

/**
 * STAND-IN: keeps a property when apply answers true.
 */
public interface PropertyFilter extends SerializeFilter {

    boolean apply(Object object, String name, Object value);
}
