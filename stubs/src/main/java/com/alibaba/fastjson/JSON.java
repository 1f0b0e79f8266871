/*
 * Maps fastjson's write and read calls onto one shared Jackson mapper and ignores every
 * SerializerFeature argument, so DisableCircularReferenceDetect has no effect.
 */
package com.alibaba.fastjson;

import com.alibaba.fastjson.serializer.PropertyFilter;
import com.alibaba.fastjson.serializer.SerializeFilter;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;

/**
 * STAND-IN for the maker's JSON library (only the members this project calls), handing the work
 * on to Jackson. Unknown properties are ignored when reading.
 */
public abstract class JSON {

    private static final ObjectMapper MAPPER = new ObjectMapper()
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
            .disable(SerializationFeature.FAIL_ON_EMPTY_BEANS);

    public static String toJSONString(Object object) {
        try {
            return MAPPER.writeValueAsString(object);
        } catch (Exception e) {
            throw new JSONException(e);
        }
    }

    /**
     * A PropertyFilter drops the top-level properties it does not apply to.
     */
    public static String toJSONString(Object object, SerializeFilter filter, SerializerFeature... features) {
        // Fastjson applies a PropertyFilter to nested objects as well; here, only top-level
        // properties are filtered, and any other kind of filter is ignored.
        if (!(filter instanceof PropertyFilter) || object == null) {
            return toJSONString(object);
        }
        Map<?, ?> properties = MAPPER.convertValue(object, Map.class);
        for (Iterator<? extends Map.Entry<?, ?>> it = properties.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<?, ?> property = it.next();
            if (!((PropertyFilter) filter).apply(object, String.valueOf(property.getKey()), property.getValue())) {
                it.remove();
            }
        }
        return toJSONString(properties);
    }

    public static byte[] toJSONBytes(Object object, SerializerFeature... features) {
        try {
            return MAPPER.writeValueAsBytes(object);
        } catch (Exception e) {
            throw new JSONException(e);
        }
    }

    public static byte[] toJSONBytes(Object object, SerializeFilter filter, SerializerFeature... features) {
        return toJSONString(object, filter, features).getBytes(StandardCharsets.UTF_8);
    }

    public static <T> T parseObject(String text, Class<T> clazz) {
        try {
            return text == null ? null : MAPPER.readValue(text, clazz);
        } catch (Exception e) {
            throw new JSONException(e);
        }
    }

    /**
     * Objects come back as maps, arrays as lists.
     */
    public static Object parse(byte[] bytes) {
        try {
            return bytes == null || bytes.length == 0 ? null : MAPPER.readValue(bytes, Object.class);
        } catch (Exception e) {
            throw new JSONException(e);
        }
    }
}
