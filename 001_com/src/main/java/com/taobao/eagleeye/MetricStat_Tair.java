/*
 * Counts one cache-style call as a read or a write by looking up the service name in
 * TAIR_READ_CODE or TAIR_WRITE_CODE, using the method name as the group tag. Unlike the queue
 * handlers, it fetches FastCompass instances from MetricManager itself and records span1 with an
 * outcome chosen from the result code. Reads keep HIT apart from SUCCESS, while writes fold both
 * code sets into SUCCESS. A service name found in neither set records nothing.
 */
package com.taobao.eagleeye;

import com.alibaba.metrics.FastCompass;
import com.alibaba.metrics.MetricLevel;
import com.alibaba.metrics.MetricManager;
import com.alibaba.metrics.MetricName;

import java.util.Map;

class MetricStat_Tair extends MetricStatFunc {

    @Override
    public void reportMetrics(AbstractContext abstractContext) {
        MetricName global = null;
        MetricName group = null;
        MetricName dpathStat = null;
        String opName = abstractContext.getServiceName();
        // A null method name is replaced by TAIR_GROUP_NULL, so the group tag always has a value.
        String groupName = abstractContext.getMethodName() == null ? TAIR_GROUP_NULL : abstractContext.getMethodName();
        String responseCode = abstractContext.getResultCode();

        String dpathEnvValue = EagleEye.getUserData(DPATH);

        //统计聚合维度
        if (TAIR_READ_CODE.contains(opName)) {
            // The read set is checked first, so an operation listed in both the read and write
            // sets counts as a read.
            global = new MetricName(TAIR_READ, MetricLevel.MAJOR);
            group = new MetricName(TAIR_READ_GROUP, mapOf(TAIR_GROUP_ID, groupName), MetricLevel.NORMAL);
            if (EagleEyeConfig.isEnableDpathMetric() && EagleEyeCoreUtils.isNotBlank(dpathEnvValue)) {
                dpathStat = new MetricName(TAIR_READ, mapOf(DPATH, dpathEnvValue), MetricLevel.MAJOR);
            }

            // Tagging happens before the getFastCompass calls below, so each compass is looked up
            // by the final, tagged name.
            if (EagleEyeConfig.isEnableFlowTypeMetric()) {
                Map<String, String> flowTypeMap = mapOf(FLOW_TYPE, getFlowTestType(abstractContext));
                global = global.tagged(flowTypeMap);
                group = group.tagged(flowTypeMap);
                if (dpathStat != null) {
                    dpathStat = dpathStat.tagged(flowTypeMap);
                }
            }

            // The global and group compasses are fetched for every read.
            FastCompass globalCompass = MetricManager.getFastCompass(TAIR_GROUP, global);
            FastCompass groupCompass = MetricManager.getFastCompass(TAIR_GROUP, group);
            // The OK set is checked before the success set, so a code in both is recorded as HIT.
            // A code in neither set is recorded as ERROR.
            if (TAIR_OK_CODE_SET.contains(responseCode)) {
                globalCompass.record(abstractContext.span1, HIT);
                groupCompass.record(abstractContext.span1, HIT);
                if (dpathStat != null) {
                    // The DPATH compass is fetched only when a DPATH name exists, and at most once
                    // per call, because only one outcome branch runs.
                    FastCompass dpathCompass = MetricManager.getFastCompass(TAIR_GROUP, dpathStat);
                    dpathCompass.record(abstractContext.span1, HIT);
                }
            } else if (TAIR_SUCCESS_CODE_SET.contains(responseCode)) {
                globalCompass.record(abstractContext.span1, SUCCESS);
                groupCompass.record(abstractContext.span1, SUCCESS);
                if (dpathStat != null) {
                    FastCompass dpathCompass = MetricManager.getFastCompass(TAIR_GROUP, dpathStat);
                    dpathCompass.record(abstractContext.span1, SUCCESS);
                }
            } else {
                globalCompass.record(abstractContext.span1, ERROR);
                groupCompass.record(abstractContext.span1, ERROR);
                if (dpathStat != null) {
                    FastCompass dpathCompass = MetricManager.getFastCompass(TAIR_GROUP, dpathStat);
                    dpathCompass.record(abstractContext.span1, ERROR);
                }
            }
        } else if (TAIR_WRITE_CODE.contains(opName)) {
            global = new MetricName(TAIR_WRITE, MetricLevel.MAJOR);
            group = new MetricName(TAIR_WRITE_GROUP, mapOf(TAIR_GROUP_ID, groupName), MetricLevel.NORMAL);
            if (EagleEyeConfig.isEnableDpathMetric() && EagleEyeCoreUtils.isNotBlank(dpathEnvValue)) {
                dpathStat = new MetricName(TAIR_WRITE, mapOf(DPATH, dpathEnvValue), MetricLevel.MAJOR);
            }

            if (EagleEyeConfig.isEnableFlowTypeMetric()) {
                Map<String, String> flowTypeMap = mapOf(FLOW_TYPE, getFlowTestType(abstractContext));
                global = global.tagged(flowTypeMap);
                group = group.tagged(flowTypeMap);
                if (dpathStat != null) {
                    dpathStat = dpathStat.tagged(flowTypeMap);
                }
            }

            FastCompass globalCompass = MetricManager.getFastCompass(TAIR_GROUP, global);
            FastCompass groupCompass = MetricManager.getFastCompass(TAIR_GROUP, group);
            // Writes have no hit outcome: a code from either set records SUCCESS, and any other
            // code records ERROR.
            if (TAIR_OK_CODE_SET.contains(responseCode) || TAIR_SUCCESS_CODE_SET.contains(responseCode)) {
                globalCompass.record(abstractContext.span1, SUCCESS);
                groupCompass.record(abstractContext.span1, SUCCESS);
                if (dpathStat != null) {
                    FastCompass dpathCompass = MetricManager.getFastCompass(TAIR_GROUP, dpathStat);
                    dpathCompass.record(abstractContext.span1, SUCCESS);
                }
            } else {
                globalCompass.record(abstractContext.span1, ERROR);
                groupCompass.record(abstractContext.span1, ERROR);
                if (dpathStat != null) {
                    FastCompass dpathCompass = MetricManager.getFastCompass(TAIR_GROUP, dpathStat);
                    dpathCompass.record(abstractContext.span1, ERROR);
                }
            }
        }
    }

}
