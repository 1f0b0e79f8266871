/*
 * Records HSF consumer call metrics from a finished context: a global count, a per service and
 * method count, an optional count per dpath environment and an optional per method cluster
 * histogram. Names are built first, tagged with the flow type when enabled, then passed to the
 * shared compass and cluster helpers.
 */
package com.taobao.eagleeye;

import com.alibaba.metrics.MetricLevel;
import com.alibaba.metrics.MetricName;

import java.util.Map;

class MetricStat_HsfConsumer extends MetricStatFunc {

    @Override
    public void reportMetrics(AbstractContext ctx) {
        String serviceName = ctx.getServiceName() == null ? HSF_CONSUMER_SERVICE_NULL : ctx.getServiceName();
        String methodName = ctx.getMethodName() == null ? HSF_CONSUMER_METHOD_NULL : ctx.getMethodName();
        // Read from EagleEye user data, not from ctx; when blank, no dpath metric is built.
        String dpathEnvValue = EagleEye.getUserData(DPATH);
        MetricName global = new MetricName(HSF_CONSUMER, MetricLevel.MAJOR);
        
        MetricName method = new MetricName(HSF_CONSUMER_SERVICE_METHOD,
                                           mapOf(SERVICE, serviceName, METHOD, methodName),
                                           MetricLevel.NORMAL);
        

        MetricName methodCluster = null;
        if (EagleEyeConfig.isEnableClusterHistogram()) {
            methodCluster = new MetricName(HSF_CONSUMER_SERVICE_METHOD_CLUSTER,
                                           mapOf(SERVICE, serviceName, METHOD, methodName),
                                           MetricLevel.NORMAL);
        }

        MetricName dpathStat = null;
        if (EagleEyeConfig.isEnableDpathMetric() && EagleEyeCoreUtils.isNotBlank(dpathEnvValue)) {
            dpathStat = new MetricName(HSF_CONSUMER,
                    mapOf(DPATH, dpathEnvValue),
                    MetricLevel.MAJOR);
        }
        
        if(EagleEyeConfig.isEnableFlowTypeMetric()){
            Map<String, String> flowTypeMap = mapOf(FLOW_TYPE,getFlowTestType(ctx));
            // Each tagged result replaces its name, so all built names carry the same flow type
            // value, computed once.
            global = global.tagged(flowTypeMap);
            method = method.tagged(flowTypeMap);
            if (methodCluster != null) {
                methodCluster = methodCluster.tagged(flowTypeMap);
            }
            if (dpathStat != null) {
                dpathStat = dpathStat.tagged(flowTypeMap);
            }
        }
        

        // "00" is the success code here. A null dpathStat or methodCluster is skipped by the
        // helpers.
        setCompassQuantity(ctx, HSF_GROUP, "00", global, method,dpathStat);
        setClusterQuantity(ctx, HSF_GROUP, HSF_BUCKETS, methodCluster);
    }
}
