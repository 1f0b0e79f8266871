package com.taobao.eagleeye;

import com.alibaba.metrics.FastCompass;
import com.alibaba.metrics.MetricLevel;
import com.alibaba.metrics.MetricManager;
import com.alibaba.metrics.MetricName;

import java.util.Map;

/**
 * Records tair operations straight onto FastCompass metrics in group "tair". The operation in the
 * service name selects read or write, and the method name is the group dimension.
 */
class MetricStat_Tair extends MetricStatFunc {

    @Override
    public void reportMetrics(AbstractContext abstractContext) {
        MetricName global = null;
        MetricName group = null;
        MetricName dpathStat = null;
        String opName = abstractContext.getServiceName();
        // A null method name maps to "tair_group_null".
        String groupName = abstractContext.getMethodName() == null ? "tair_group_null" : abstractContext.getMethodName();
        String responseCode = abstractContext.getResultCode();

        String dpathEnvValue = EagleEye.getUserData("dpath_env");

        //统计聚合维度
        if (TAIR_READ_CODE.contains(opName)) {
            global = new MetricName("middleware.tair.read", MetricLevel.MAJOR);
            group = new MetricName("middleware.tair.read.group", mapOf("group", groupName), MetricLevel.NORMAL);
            if (EagleEyeConfig.isEnableDpathMetric() && EagleEyeCoreUtils.isNotBlank(dpathEnvValue)) {
                dpathStat = new MetricName("middleware.tair.read", mapOf("dpath_env", dpathEnvValue), MetricLevel.MAJOR);
            }

            if (EagleEyeConfig.isEnableFlowTypeMetric()) {
                Map<String, String> flowTypeMap = mapOf("flow_type", getFlowTestType(abstractContext));
                global = global.tagged(flowTypeMap);
                group = group.tagged(flowTypeMap);
                if (dpathStat != null) {
                    dpathStat = dpathStat.tagged(flowTypeMap);
                }
            }

            // Compasses are looked up after tagging so they are keyed on the final names.
            FastCompass globalCompass = MetricManager.getFastCompass("tair", global);
            FastCompass groupCompass = MetricManager.getFastCompass("tair", group);
            // Reads keep three outcomes. Codes in TAIR_OK_CODE_SET count as "hit", then codes in
            // TAIR_SUCCESS_CODE_SET count as "success", and anything else counts as "error". The
            // OK set is checked first, so a code in both sets counts as a hit.
            if (TAIR_OK_CODE_SET.contains(responseCode)) {
                globalCompass.record(abstractContext.span1, "hit");
                groupCompass.record(abstractContext.span1, "hit");
                if (dpathStat != null) {
                    // The dpath compass is fetched only when the dpath_env name was built.
                    FastCompass dpathCompass = MetricManager.getFastCompass("tair", dpathStat);
                    dpathCompass.record(abstractContext.span1, "hit");
                }
            } else if (TAIR_SUCCESS_CODE_SET.contains(responseCode)) {
                globalCompass.record(abstractContext.span1, "success");
                groupCompass.record(abstractContext.span1, "success");
                if (dpathStat != null) {
                    FastCompass dpathCompass = MetricManager.getFastCompass("tair", dpathStat);
                    dpathCompass.record(abstractContext.span1, "success");
                }
            } else {
                globalCompass.record(abstractContext.span1, "error");
                groupCompass.record(abstractContext.span1, "error");
                if (dpathStat != null) {
                    FastCompass dpathCompass = MetricManager.getFastCompass("tair", dpathStat);
                    dpathCompass.record(abstractContext.span1, "error");
                }
            }
        } else if (TAIR_WRITE_CODE.contains(opName)) {
            global = new MetricName("middleware.tair.write", MetricLevel.MAJOR);
            group = new MetricName("middleware.tair.write.group", mapOf("group", groupName), MetricLevel.NORMAL);
            if (EagleEyeConfig.isEnableDpathMetric() && EagleEyeCoreUtils.isNotBlank(dpathEnvValue)) {
                dpathStat = new MetricName("middleware.tair.write", mapOf("dpath_env", dpathEnvValue), MetricLevel.MAJOR);
            }

            if (EagleEyeConfig.isEnableFlowTypeMetric()) {
                Map<String, String> flowTypeMap = mapOf("flow_type", getFlowTestType(abstractContext));
                global = global.tagged(flowTypeMap);
                group = group.tagged(flowTypeMap);
                if (dpathStat != null) {
                    dpathStat = dpathStat.tagged(flowTypeMap);
                }
            }

            FastCompass globalCompass = MetricManager.getFastCompass("tair", global);
            FastCompass groupCompass = MetricManager.getFastCompass("tair", group);
            // Writes have no hit outcome, so both OK and success codes count as "success".
            if (TAIR_OK_CODE_SET.contains(responseCode) || TAIR_SUCCESS_CODE_SET.contains(responseCode)) {
                globalCompass.record(abstractContext.span1, "success");
                groupCompass.record(abstractContext.span1, "success");
                if (dpathStat != null) {
                    FastCompass dpathCompass = MetricManager.getFastCompass("tair", dpathStat);
                    dpathCompass.record(abstractContext.span1, "success");
                }
            } else {
                globalCompass.record(abstractContext.span1, "error");
                groupCompass.record(abstractContext.span1, "error");
                if (dpathStat != null) {
                    FastCompass dpathCompass = MetricManager.getFastCompass("tair", dpathStat);
                    dpathCompass.record(abstractContext.span1, "error");
                }
            }
        }
    }

}
