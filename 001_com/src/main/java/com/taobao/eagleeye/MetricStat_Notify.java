/*
 * Records send or receive counts for one traced notify call. The method name must split into at
 * least four parts: the first decides direction by prefix, the second is the topic and the fourth
 * the group. The names built from these can be tagged with DPATH and flow type, then go to the
 * inherited setCompassQuantity and setClusterQuantity. The bucket constant is shared with the
 * metaq handler.
 */
package com.taobao.eagleeye;

import com.alibaba.metrics.MetricLevel;
import com.alibaba.metrics.MetricName;

import java.util.Map;

class MetricStat_Notify extends MetricStatFunc {

    @Override
    public void reportMetrics(AbstractContext abstractContext) {
        String methodName = abstractContext.getMethodName(); //type:topic:...:group

        // A blank value here means no DPATH-tagged name is built, even with the DPATH switch on.
        String dpathEnvValue = EagleEye.getUserData(DPATH);

        //统计聚合维度
        if (EagleEyeCoreUtils.isNotBlank(methodName)) {
            //解析分组和topic
            String[] split = methodName.split(NOTIFY_METHOD_SPLIT);
            // With fewer than four parts, group index 3 does not exist, so such names are logged
            // below instead of counted. For example, parts [p, T, x, G] give topic T and group G,
            // and the third part is not used.
            if (split.length >= 4) {
                // A blank first part cannot be classified by prefix, so the call is dropped
                // silently, without the warning.
                if (EagleEyeCoreUtils.isNotBlank(split[0])) {

                    MetricName global = null;
                    MetricName group_id = null;
                    MetricName dpathStat = null;
                    MetricName topic_id = null;
                    MetricName global_cluster = null;
                    MetricName topic_id_cluster = null;

                    String group = split[3] == null ? NOTIFY_GROUP_NULL : split[3];
                    String topic = split[1] == null ? NOTIFY_TOPIC_NULL : split[1];

                    // The send prefix is checked before the receive prefix. A first part matching
                    // neither returns without recording.
                    if (split[0].startsWith(NOTIFY_SEND_PREFIX)) {
                        global = new MetricName(NOTIFY_SEND, MetricLevel.MAJOR);
                        group_id = new MetricName(NOTIFY_SEND_GROUPID, mapOf(NOTIFY_GROUP_ID, group), MetricLevel.NORMAL);
                        if (EagleEyeConfig.isEnableDpathMetric() && EagleEyeCoreUtils.isNotBlank(dpathEnvValue)) {
                            dpathStat = new MetricName(NOTIFY_SEND, mapOf(DPATH, dpathEnvValue), MetricLevel.MAJOR);
                        }
                        topic_id = new MetricName(NOTIFY_SEND_TOPIC, mapOf(NOTIFY_TOPIC, topic), MetricLevel.NORMAL);

                        //分布统计
                        global_cluster = new MetricName(NOTIFY_SEND_CLUSTER, MetricLevel.NORMAL);
                        topic_id_cluster = new MetricName(NOTIFY_SEND_TOPIC_CLUSTER, mapOf(NOTIFY_TOPIC, topic), MetricLevel.NORMAL);

                    } else if (split[0].startsWith(NOTIFY_RECEIVE_PREFIX)) {
                        global = new MetricName(NOTIFY_RECEIVE, MetricLevel.MAJOR);
                        group_id = new MetricName(NOTIFY_RECEIVE_GROUPID, mapOf(NOTIFY_GROUP_ID, split[3]), MetricLevel.NORMAL);
                        if (EagleEyeConfig.isEnableDpathMetric() && EagleEyeCoreUtils.isNotBlank(dpathEnvValue)) {
                            dpathStat = new MetricName(NOTIFY_RECEIVE, mapOf(DPATH, dpathEnvValue), MetricLevel.MAJOR);
                        }
                        topic_id = new MetricName(NOTIFY_RECEIVE_TOPIC, mapOf(NOTIFY_TOPIC, topic), MetricLevel.NORMAL);

                        //分布统计
                        global_cluster = new MetricName(NOTIFY_RECEIVE_CLUSTER, MetricLevel.NORMAL);
                        topic_id_cluster = new MetricName(NOTIFY_RECEIVE_TOPIC_CLUSTER, mapOf(NOTIFY_TOPIC, topic), MetricLevel.NORMAL);

                    } else {
                        return;
                    }


                    // Each tagged result is reassigned, so every name passed on carries the flow
                    // type. dpathStat is skipped when it was not built.
                    if (EagleEyeConfig.isEnableFlowTypeMetric()) {
                        Map<String, String> flowTypeMap = mapOf(FLOW_TYPE, getFlowTestType(abstractContext));
                        global = global.tagged(flowTypeMap);
                        group_id = group_id.tagged(flowTypeMap);
                        topic_id = topic_id.tagged(flowTypeMap);
                        if (global_cluster != null) {
                            global_cluster = global_cluster.tagged(flowTypeMap);
                        }
                        if (topic_id_cluster != null) {
                            topic_id_cluster = topic_id_cluster.tagged(flowTypeMap);
                        }
                        if (dpathStat != null) {
                            dpathStat = dpathStat.tagged(flowTypeMap);
                        }

                    }


                    // dpathStat may be null here, while the global, group and topic names are
                    // always set on this path.
                    setCompassQuantity(abstractContext, NOTIFY_GROUP, "00", global, group_id, dpathStat, topic_id);
                    setClusterQuantity(abstractContext, NOTIFY_GROUP, NOTIFY_METAQ_BUCKETS, global_cluster, topic_id_cluster);

                }
            } else {
                // Only the too-few-parts case is logged. Unknown prefixes and blank first parts
                // are not.
                EagleEye.selfLog("[WARN] error notify method name " + methodName);
            }
        }
    }
}
