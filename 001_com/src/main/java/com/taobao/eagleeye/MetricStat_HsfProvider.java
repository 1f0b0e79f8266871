/*
 * Same flow as the consumer reporter, with provider keys and provider null placeholders. It counts
 * calls globally, per service and method, and per dpath environment when enabled, and fills a per
 * method histogram when cluster histograms are on.
 */
package com.taobao.eagleeye;

import com.alibaba.metrics.MetricLevel;
import com.alibaba.metrics.MetricName;

import java.util.Map;

class MetricStat_HsfProvider extends MetricStatFunc {
    @Override
    public void reportMetrics(AbstractContext ctx) {
        String serviceName = ctx.getServiceName() == null ? HSF_PROVIDER_SERVICE_NULL : ctx.getServiceName();
        String methodName = ctx.getMethodName() == null ? HSF_PROVIDER_METHOD_NULL : ctx.getMethodName();
        // Taken from EagleEye user data; when blank, the dpath metric stays null.
        String dpathEnvValue = EagleEye.getUserData(DPATH);

        MetricName global = new MetricName(HSF_PROVIDER, MetricLevel.MAJOR);

        MetricName method = new MetricName(HSF_PROVIDER_SERVICE_METHOD,
                                           mapOf(SERVICE, serviceName, METHOD, methodName),
                                           MetricLevel.NORMAL);
        

        MetricName methodCluster = null;
        if (EagleEyeConfig.isEnableClusterHistogram()) {
            methodCluster = new MetricName(HSF_PROVIDER_SERVICE_METHOD_CLUSTER,
                                           mapOf(SERVICE, serviceName, METHOD, methodName),
                                           MetricLevel.NORMAL);
        }
        
        MetricName dpathStat = null;
        if (EagleEyeConfig.isEnableDpathMetric() && EagleEyeCoreUtils.isNotBlank(dpathEnvValue)) {
            dpathStat = new MetricName(HSF_PROVIDER,
                    mapOf(DPATH, dpathEnvValue),
                    MetricLevel.MAJOR);
        }

        if(EagleEyeConfig.isEnableFlowTypeMetric()){
            Map<String, String> flowTypeMap = mapOf(FLOW_TYPE,getFlowTestType(ctx));
            // Reassigning each tagged name keeps one flow type tag across all metrics of this
            // call.
            global = global.tagged(flowTypeMap);
            method = method.tagged(flowTypeMap);
            if (methodCluster != null) {
                methodCluster = methodCluster.tagged(flowTypeMap);
            }
            if (dpathStat != null) {
                dpathStat = dpathStat.tagged(flowTypeMap);
            }
        }
        

        // A result code other than "00" counts as an error. Null optional names are skipped.
        setCompassQuantity(ctx, HSF_GROUP, "00", global, method,dpathStat);
        setClusterQuantity(ctx, HSF_GROUP, HSF_BUCKETS, methodCluster);
    }
}
