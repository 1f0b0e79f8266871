/*
 * Serializes objects for log lines with one of two Jackson mappers, both built once and shared.
 * The caller's flag picks between them and decides only whether map entries with null values are
 * kept.
 */
package com.taobao.eagleeye.json;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

/**
 * JSON text of objects written into log lines.
 */
public final class EagleEyeJSONImpl {

    private static final ObjectMapper WITH_NULLS = mapper(JsonInclude.Include.ALWAYS);

    private static final ObjectMapper WITHOUT_NULLS = mapper(JsonInclude.Include.NON_NULL);

    private EagleEyeJSONImpl() {
    }

    private static ObjectMapper mapper(JsonInclude.Include mapValues) {
        ObjectMapper mapper = new ObjectMapper();
        // With this off, a bean with no properties serializes as "{}" and does not throw.
        mapper.disable(SerializationFeature.FAIL_ON_EMPTY_BEANS);
        // Null bean properties are kept by both mappers; only the second argument differs, and it
        // applies to map values: {"a":null} stays as it is when nulls are kept, and becomes {}
        // when they are not.
        mapper.setDefaultPropertyInclusion(JsonInclude.Value.construct(JsonInclude.Include.ALWAYS, mapValues));
        return mapper;
    }

    /**
     * writeMapNullValue false leaves out map entries whose value is null.
     */
    public static String toJSONString(Object obj, boolean writeMapNullValue) {
        try {
            return (writeMapNullValue ? WITH_NULLS : WITHOUT_NULLS).writeValueAsString(obj);
        } catch (Exception e) {
            return String.valueOf(obj);
        }
    }
}
