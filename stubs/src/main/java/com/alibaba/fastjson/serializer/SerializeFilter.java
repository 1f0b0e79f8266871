package com.alibaba.fastjson.serializer;

/**
 * STAND-IN: a filter applied while writing JSON.
 */
public interface SerializeFilter {
}
