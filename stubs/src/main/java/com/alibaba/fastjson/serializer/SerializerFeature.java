package com.alibaba.fastjson.serializer;

/**
 * STAND-IN: the writing options callers pass; Jackson writes shared objects in full anyway.
 */
public enum SerializerFeature {
    DisableCircularReferenceDetect
}
