package com.taobao.eagleeye;

import com.alibaba.metrics.MetricLevel;
import com.alibaba.metrics.MetricName;

import java.util.Map;

/**
 * Records tddl SQL spans as read (QUERY) or write (INSERT, UPDATE, DELETE). The SQL type comes
 * from the method name and is matched case-sensitively.
 */
class MetricStat_Tddl extends MetricStatFunc{
    @Override
    public void reportMetrics(AbstractContext abstractContext) {
        String serviceName = abstractContext.getServiceName();
        String sqlType = abstractContext.getMethodName();

        String dpathEnvValue = EagleEye.getUserData("dpath_env");

        //统计聚合维度
        if(EagleEyeCoreUtils.isNotBlank(serviceName)){
            // The service name is expected as "x:table", and its second segment becomes the table
            // dimension.
            String[] split = serviceName.split(":"); //table

            MetricName global = null;
            MetricName table = null;
            MetricName dpathStat = null;

            // Without a table segment only the global and dpath_env names are built, so table
            // stays null.
            if (split.length >= 2) {
                String tableName = abstractContext.getMethodName() == null ? "tddl_table_null" : split[1];
                if("QUERY".equals(sqlType)){
                    global = new MetricName("middleware.tddl.read", MetricLevel.MAJOR);
                    table = new MetricName("middleware.tddl.read.table", mapOf("table", tableName), MetricLevel.NORMAL);
                    if (EagleEyeConfig.isEnableDpathMetric() && EagleEyeCoreUtils.isNotBlank(dpathEnvValue)) {
                        dpathStat = new MetricName("middleware.tddl.read", mapOf("dpath_env", dpathEnvValue), MetricLevel.MAJOR);
                    }

                }else if("INSERT".equals(sqlType) ||
                        "UPDATE".equals(sqlType) ||
                        "DELETE".equals(sqlType)){
                    global = new MetricName("middleware.tddl.write",  MetricLevel.MAJOR);
                    table = new MetricName("middleware.tddl.write.table", mapOf("table", tableName),  MetricLevel.NORMAL);
                    if (EagleEyeConfig.isEnableDpathMetric() && EagleEyeCoreUtils.isNotBlank(dpathEnvValue)) {
                        dpathStat = new MetricName("middleware.tddl.write", mapOf("dpath_env", dpathEnvValue), MetricLevel.MAJOR);
                    }
                }
            } else {
                if("QUERY".equals(sqlType)){
                    global = new MetricName("middleware.tddl.read",  MetricLevel.MAJOR);
                    if (EagleEyeConfig.isEnableDpathMetric() && EagleEyeCoreUtils.isNotBlank(dpathEnvValue)) {
                        dpathStat = new MetricName("middleware.tddl.read", mapOf("dpath_env", dpathEnvValue), MetricLevel.MAJOR);
                    }
                }else if("INSERT".equals(sqlType) ||
                        "UPDATE".equals(sqlType) ||
                        "DELETE".equals(sqlType)){
                    global = new MetricName("middleware.tddl.write", MetricLevel.MAJOR);
                    if (EagleEyeConfig.isEnableDpathMetric() && EagleEyeCoreUtils.isNotBlank(dpathEnvValue)) {
                        dpathStat = new MetricName("middleware.tddl.write", mapOf("dpath_env", dpathEnvValue), MetricLevel.MAJOR);
                    }
                }
            }

            // These null checks are required because a SQL type outside the four listed leaves
            // every name null, and dpathStat is null whenever the dpath switch is off.
            if(EagleEyeConfig.isEnableFlowTypeMetric()){
                Map<String, String> flowTypeMap = mapOf("flow_type", getFlowTestType(abstractContext));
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

            // table and dpathStat may be null here.
            setCompassQuantity(abstractContext, "tddl", "00",  global, table, dpathStat);
        }
    }
}
