/*
 * Converts to and from JSON through one shared Jackson ObjectMapper, wrapping each Jackson failure
 * in JacksonException. The parse methods treat null or empty input as no value and return null
 * instead of failing, so callers must handle null. toString never propagates an exception; it
 * falls back to the object's own toString.
 */
package com.taobao.agent.light.sdk.util;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.taobao.agent.light.sdk.common.JacksonException;

import lombok.NoArgsConstructor;
import lombok.extern.slf4j.Slf4j;

@Slf4j
@NoArgsConstructor
public final class JsonUtils {

    /**
     * Null fields are omitted on write and unknown fields are ignored on read. Beans with no
     * properties serialize as {} instead of failing.
     */
    private static final ObjectMapper mapper =
            new ObjectMapper()
                    .setSerializationInclusion(JsonInclude.Include.NON_NULL)
                    .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
                    .disable(SerializationFeature.FAIL_ON_EMPTY_BEANS);

    /**
     * Strings are returned unquoted. For any other object, a serialization failure falls back to
     * obj.toString(), then to "null" for a null result, then to an empty string if even that
     * throws.
     */
    public static String toString(Object obj) {
        try {
            return obj instanceof String ? (String) obj : toJSONString(obj);
        } catch (Exception e) {
            try {
                log.error("JsonUtils toString error", e);
                return obj != null
                        ? MixUtils.defaultIfNull(obj.toString(), "null")
                        : "null";
            } catch (Exception ex) {
                log.error("JsonUtils toString error", ex);
                return "";
            }
        }
    }

    public static String toJSONString(Object obj) {
        try {
            return mapper.writeValueAsString(obj);
        } catch (Exception e) {
            throw new JacksonException(e);
        }
    }

    public static byte[] toJSONBytes(Object obj) throws JacksonException {
        try {
            return mapper.writeValueAsBytes(obj);
        } catch (Exception e) {
            throw new JacksonException(e);
        }
    }

    /**
     * Null or empty text returns null without reaching the mapper.
     */
    public static <T> T parseObject(String str, Class<T> cls) throws JacksonException {
        if (str == null || str.isEmpty()) {
            return null;
        }
        try {
            return mapper.readValue(str, cls);
        } catch (Exception e) {
            throw new JacksonException(e);
        }
    }

    /**
     * A null or zero-length array returns null, the same as empty text.
     */
    public static <T> T parseObject(byte[] bytes, Class<T> cls) throws JacksonException {
        if (bytes == null || bytes.length == 0) {
            return null;
        }
        try {
            return mapper.readValue(bytes, cls);
        } catch (Exception e) {
            throw new JacksonException(e);
        }
    }

    public static <T> T parseObject(String str, TypeReference<T> typeRef) throws JacksonException {
        if (str == null || str.isEmpty()) {
            return null;
        }
        try {
            return mapper.readValue(str, typeRef);
        } catch (Exception e) {
            throw new JacksonException(e);
        }
    }

    /**
     * toJSONString writes null as the text null, but here a null argument gives a Java null.
     */
    public static String toJSONStringOrNull(Object obj) throws JacksonException {
        return obj == null ? null : toJSONString(obj);
    }
}
