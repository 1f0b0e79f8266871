package com.taobao.eagleeye;

import com.alibaba.metrics.MetricLevel;
import com.alibaba.metrics.MetricName;

import java.util.Map;

/**
 * Reports notify send and receive spans under middleware.notify names, with the same global,
 * group, topic, dpath_env and cluster layout as metaq.
 */
class MetricStat_Notify extends MetricStatFunc {

    @Override
    public void reportMetrics(AbstractContext abstractContext) {
        String methodName = abstractContext.getMethodName(); //type:topic:...:group

        String dpathEnvValue = EagleEye.getUserData("dpath_env");

        //统计聚合维度
        if (EagleEyeCoreUtils.isNotBlank(methodName)) {
            //解析分组和topic
            String[] split = methodName.split(":");
            // Needs at least four segments "type:topic:x:group". The group is the fourth segment,
            // not the last: "send:T1:x:G1:y" gives topic T1 and group G1. Fewer segments only log
            // a warning.
            if (split.length >= 4) {
                // A blank type segment records nothing and logs nothing.
                if (EagleEyeCoreUtils.isNotBlank(split[0])) {

                    MetricName global = null;
                    MetricName group_id = null;
                    MetricName dpathStat = null;
                    MetricName topic_id = null;
                    MetricName global_cluster = null;
                    MetricName topic_id_cluster = null;

                    String group = split[3] == null ? "notify_group_null" : split[3];
                    String topic = split[1] == null ? "notify_topic_null" : split[1];

                    // The type is matched by prefix, so "sendX" counts as a send. A type starting
                    // with neither prefix records nothing.
                    if (split[0].startsWith("send")) {
                        global = new MetricName("middleware.notify.send", MetricLevel.MAJOR);
                        group_id = new MetricName("middleware.notify.send.group_id", mapOf("group_id", group), MetricLevel.NORMAL);
                        if (EagleEyeConfig.isEnableDpathMetric() && EagleEyeCoreUtils.isNotBlank(dpathEnvValue)) {
                            dpathStat = new MetricName("middleware.notify.send", mapOf("dpath_env", dpathEnvValue), MetricLevel.MAJOR);
                        }
                        topic_id = new MetricName("middleware.notify.send.topic", mapOf("topic", topic), MetricLevel.NORMAL);

                        //分布统计
                        global_cluster = new MetricName("middleware.notify.send.cluster", MetricLevel.NORMAL);
                        topic_id_cluster = new MetricName("middleware.notify.send.topic.cluster", mapOf("topic", topic), MetricLevel.NORMAL);

                    } else if (split[0].startsWith("recv")) {
                        global = new MetricName("middleware.notify.receive", MetricLevel.MAJOR);
                        group_id = new MetricName("middleware.notify.receive.group_id", mapOf("group_id", split[3]), MetricLevel.NORMAL);
                        if (EagleEyeConfig.isEnableDpathMetric() && EagleEyeCoreUtils.isNotBlank(dpathEnvValue)) {
                            dpathStat = new MetricName("middleware.notify.receive", mapOf("dpath_env", dpathEnvValue), MetricLevel.MAJOR);
                        }
                        topic_id = new MetricName("middleware.notify.receive.topic", mapOf("topic", topic), MetricLevel.NORMAL);

                        //分布统计
                        global_cluster = new MetricName("middleware.notify.receive.cluster", MetricLevel.NORMAL);
                        topic_id_cluster = new MetricName("middleware.notify.receive.topic.cluster", mapOf("topic", topic), MetricLevel.NORMAL);

                    } else {
                        return;
                    }


                    // Each tagged name replaces its local, and tagging must happen before
                    // recording so every metric carries flow_type.
                    if (EagleEyeConfig.isEnableFlowTypeMetric()) {
                        Map<String, String> flowTypeMap = mapOf("flow_type", getFlowTestType(abstractContext));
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


                    setCompassQuantity(abstractContext, "notify", "00", global, group_id, dpathStat, topic_id);
                    // Cluster metrics use NOTIFY_METAQ_BUCKETS, which metaq also uses.
                    setClusterQuantity(abstractContext, "notify", NOTIFY_METAQ_BUCKETS, global_cluster, topic_id_cluster);

                }
            } else {
                EagleEye.selfLog("[WARN] error notify method name " + methodName);
            }
        }
    }
}
