/*
 * Serializes a MetricObject to JSON with fastjson, as text or as bytes. Both methods share one
 * property filter that drops the metricLevel property. Circular-reference detection is off, so an
 * object reached twice is written out in full each time rather than as a reference.
 */
package com.alibaba.metrics.reporter.file;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.PropertyFilter;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.alibaba.metrics.common.MetricObject;

public class JsonMetricFormat extends MetricFormat {
    PropertyFilter filter = new PropertyFilter() {
        @Override
        public boolean apply(Object object, String name, Object value) {
            if ("metricLevel".equals(name)){
                return false;
            }
            return true;
        }
    };
    @Override
    public String format(MetricObject metric) {
        return JSON.toJSONString(metric, filter, SerializerFeature.DisableCircularReferenceDetect);
    }

    @Override
    public byte[] formatToBytes(MetricObject metric) {
        return JSON.toJSONBytes(metric, filter, SerializerFeature.DisableCircularReferenceDetect);
    }

}
