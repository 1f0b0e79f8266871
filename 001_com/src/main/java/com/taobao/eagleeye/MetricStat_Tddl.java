/*
 * Counts one SQL call as a read or a write by comparing the method name with the query constant
 * and the insert, update and delete constants. It adds a per-table name when the service name
 * splits into at least two parts. The names can be tagged with DPATH and flow type, then go to the
 * inherited setCompassQuantity under TDDL_GROUP.
 */
package com.taobao.eagleeye;

import com.alibaba.metrics.MetricLevel;
import com.alibaba.metrics.MetricName;

import java.util.Map;

class MetricStat_Tddl extends MetricStatFunc{
    @Override
    public void reportMetrics(AbstractContext abstractContext) {
        String serviceName = abstractContext.getServiceName();
        String sqlType = abstractContext.getMethodName();

        String dpathEnvValue = EagleEye.getUserData(DPATH);

        //统计聚合维度
        if(EagleEyeCoreUtils.isNotBlank(serviceName)){
            // Only a non-blank service name reaches this point; a blank one records nothing, even
            // for a known SQL type. The second element is the table: [x, T] gives table T, and
            // further elements are ignored.
            String[] split = serviceName.split(TDDL_SERVICE_SPLIT); //table

            MetricName global = null;
            MetricName table = null;
            MetricName dpathStat = null;

            if (split.length >= 2) {
                // The table value comes from the service name; the method name is only tested for
                // null here.
                String tableName = abstractContext.getMethodName() == null ? TDDL_TABLE_NULL : split[1];
                // Any type other than query, insert, update or delete leaves global, table and
                // dpathStat all null.
                if(TDDL_QUERY.equals(sqlType)){
                    global = new MetricName(TDDL_READ, MetricLevel.MAJOR);
                    table = new MetricName(TDDL_READ_TABLE, mapOf(TDDL_TABLE, tableName), MetricLevel.NORMAL);
                    if (EagleEyeConfig.isEnableDpathMetric() && EagleEyeCoreUtils.isNotBlank(dpathEnvValue)) {
                        dpathStat = new MetricName(TDDL_READ, mapOf(DPATH, dpathEnvValue), MetricLevel.MAJOR);
                    }

                }else if(TDDL_INSERT.equals(sqlType) ||
                        TDDL_UPDATE.equals(sqlType) ||
                        TDDL_DELETE.equals(sqlType)){
                    global = new MetricName(TDDL_WRITE,  MetricLevel.MAJOR);
                    table = new MetricName(TDDL_WRITE_TABLE, mapOf(TDDL_TABLE, tableName),  MetricLevel.NORMAL);
                    if (EagleEyeConfig.isEnableDpathMetric() && EagleEyeCoreUtils.isNotBlank(dpathEnvValue)) {
                        dpathStat = new MetricName(TDDL_WRITE, mapOf(DPATH, dpathEnvValue), MetricLevel.MAJOR);
                    }
                }
            } else {
                // Without a table part, only the global and DPATH names can be built, so table
                // stays null.
                if(TDDL_QUERY.equals(sqlType)){
                    global = new MetricName(TDDL_READ,  MetricLevel.MAJOR);
                    if (EagleEyeConfig.isEnableDpathMetric() && EagleEyeCoreUtils.isNotBlank(dpathEnvValue)) {
                        dpathStat = new MetricName(TDDL_READ, mapOf(DPATH, dpathEnvValue), MetricLevel.MAJOR);
                    }
                }else if(TDDL_INSERT.equals(sqlType) ||
                        TDDL_UPDATE.equals(sqlType) ||
                        TDDL_DELETE.equals(sqlType)){
                    global = new MetricName(TDDL_WRITE, MetricLevel.MAJOR);
                    if (EagleEyeConfig.isEnableDpathMetric() && EagleEyeCoreUtils.isNotBlank(dpathEnvValue)) {
                        dpathStat = new MetricName(TDDL_WRITE, mapOf(DPATH, dpathEnvValue), MetricLevel.MAJOR);
                    }
                }
            }

            // Each name is null-checked because an unmatched type or a missing table part leaves
            // it null.
            if(EagleEyeConfig.isEnableFlowTypeMetric()){
                Map<String, String> flowTypeMap = mapOf(FLOW_TYPE, getFlowTestType(abstractContext));
                if(global != null) {
                    global = global.tagged(flowTypeMap);
                }
                if(table != null) {
                    table = table.tagged(flowTypeMap);
                }
                if(dpathStat != null) {
                    dpathStat = dpathStat.tagged(flowTypeMap);
                }
            }

            // global, table and dpathStat may each be null here. An unmatched SQL type, for
            // example, passes all three as null.
            setCompassQuantity(abstractContext, TDDL_GROUP, "00",  global, table, dpathStat);
        }
    }
}
