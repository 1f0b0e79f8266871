/*
 * Turns one traced message-queue call into counts. It splits the context's method name into a
 * topic and a group, and picks send or receive metric names by comparing the service name with two
 * constants. It can tag those names with the user-data value under DPATH and with a flow type,
 * then hands them to the inherited setCompassQuantity and setClusterQuantity. A call whose service
 * name matches neither constant records nothing.
 */
package com.taobao.eagleeye;

import com.alibaba.metrics.MetricLevel;
import com.alibaba.metrics.MetricName;

import java.util.Map;

class MetricStat_Metaq extends MetricStatFunc {

    @Override
    public void reportMetrics(AbstractContext ctx) {

        String serviceName = ctx.getServiceName();
        // The service name is compared below with equals on the constants, so a null service name
        // simply matches neither branch.
        String methodName = ctx.getMethodName(); //topic:group

        // This is per-call user data. A blank value means no DPATH-tagged name is built, even when
        // the DPATH metric switch is on.
        String dpathEnvValue = EagleEye.getUserData(DPATH);

        //统计聚合维度
        if (EagleEyeCoreUtils.isNotBlank(methodName)) {
            //解析分组和topic
            String[] split = methodName.split(METAQ_METHOD_SPLIT);
            // String.split drops trailing empty strings, so a name ending in the separator with
            // nothing after it yields one element and goes to the warning below. Elements past the
            // second are ignored.
            if (split.length >= 2) {
                MetricName global = null;
                MetricName group_id = null;
                MetricName dpathStat = null;
                MetricName topic_id = null;
                MetricName global_cluster = null;
                MetricName topic_id_cluster = null;

                // Index 0 is the topic and index 1 the group: a split result of [A, B] gives topic
                // A and group B.
                String group = split[1] == null ? METAQ_GROUP_NULL : split[1];
                String topic = split[0] == null ? METAQ_TOPIC_NULL : split[0];

                if (METAQ_SEND_SERVICE_NAME.equals(serviceName)) {
                    global = new MetricName(METAQ_SEND, MetricLevel.MAJOR);
                    group_id = new MetricName(METAQ_SEND_GROUPID, mapOf(METAQ_GROUP_ID, group), MetricLevel.NORMAL);
                    if (EagleEyeConfig.isEnableDpathMetric() && EagleEyeCoreUtils.isNotBlank(dpathEnvValue)) {
                        dpathStat = new MetricName(METAQ_SEND, mapOf(DPATH, dpathEnvValue), MetricLevel.MAJOR);
                    }
                    topic_id = new MetricName(METAQ_SEND_TOPIC, mapOf(METAQ_TOPIC, topic), MetricLevel.NORMAL);

                    //分布统计
                    global_cluster = new MetricName(METAQ_SEND_CLUSTER, MetricLevel.NORMAL);
                    topic_id_cluster = new MetricName(METAQ_SEND_TOPIC_CLUSTER, mapOf(METAQ_TOPIC, topic), MetricLevel.NORMAL);

                } else if (METAQ_RECEIVE_SERVICE_NAME.equals(serviceName)) {
                    global = new MetricName(METAQ_RECEIVE, MetricLevel.MAJOR);
                    group_id = new MetricName(METAQ_RECEIVE_GROUPID, mapOf(METAQ_GROUP_ID, group), MetricLevel.NORMAL);
                    if (EagleEyeConfig.isEnableDpathMetric() && EagleEyeCoreUtils.isNotBlank(dpathEnvValue)) {
                        dpathStat = new MetricName(METAQ_RECEIVE, mapOf(DPATH, dpathEnvValue), MetricLevel.MAJOR);
                    }
                    topic_id = new MetricName(METAQ_RECEIVE_TOPIC, mapOf(METAQ_TOPIC, topic), MetricLevel.NORMAL);

                    //分布统计
                    global_cluster = new MetricName(METAQ_RECEIVE_CLUSTER, MetricLevel.NORMAL);
                    topic_id_cluster = new MetricName(METAQ_RECEIVE_TOPIC_CLUSTER, mapOf(METAQ_TOPIC, topic), MetricLevel.NORMAL);

                } else {
                    // Any other service name leaves without logging or recording anything.
                    return;
                }


                // Each tagged result is reassigned, so with the switch on every name passed below
                // carries the flow type. dpathStat is null when no DPATH name was built, and is
                // then skipped.
                if (EagleEyeConfig.isEnableFlowTypeMetric()) {
                    Map<String, String> flowTypeMap = mapOf(FLOW_TYPE, getFlowTestType(ctx));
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

                // dpathStat may be null here. The global, group and topic names are always built
                // by this point.
                setCompassQuantity(ctx, METAQ_GROUP, "00", global, group_id, dpathStat, topic_id);
                // The cluster names go through a separate call that uses the bucket constant
                // shared with the notify handler.
                setClusterQuantity(ctx, METAQ_GROUP, NOTIFY_METAQ_BUCKETS, global_cluster, topic_id_cluster);

            } else {
                // A method name that does not split into at least two parts is only logged, never
                // counted.
                EagleEye.selfLog("[WARN] error metaq method name " + methodName);
            }
        }
    }


}
