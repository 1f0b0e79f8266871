/*
 * Records one server request as SUCCESS or ERROR on a global FastCompass. It also records on a
 * per-path compass when TOMCAT_PATH_SWITCH is set, and on a DPATH compass when that name was
 * built. The path tag joins the host part and the URL part that the inherited helpers take from
 * the trace name.
 */
package com.taobao.eagleeye;

import com.alibaba.metrics.FastCompass;
import com.alibaba.metrics.MetricLevel;
import com.alibaba.metrics.MetricManager;
import com.alibaba.metrics.MetricName;

import java.net.HttpURLConnection;

class MetricStat_Tomcat extends MetricStatFunc {

    @Override
    public void reportMetrics(AbstractContext abstractContext) {
        String responseCode = abstractContext.getResultCode();

        // 服务端response code为null时，不统计
        if (responseCode == null) {
            return;
        }

        String dpathEnvValue = EagleEye.getUserData(DPATH);

        //解析path维度
        String tempPath = getHostFromPath(abstractContext.getTraceName()) + getUrlFromPath(abstractContext.getTraceName());
        // The host part comes first and the URL part second, both taken from the same trace name.
        String path = tempPath == null ? TOMCAT_ILLEGAL_PATH : tempPath;

        MetricName global = new MetricName(TOMCAT_REQUEST, MetricLevel.MAJOR);
        MetricName dpathStat = null;
        if (EagleEyeConfig.isEnableDpathMetric() && EagleEyeCoreUtils.isNotBlank(dpathEnvValue)) {
            dpathStat = new MetricName(TOMCAT_REQUEST, mapOf(DPATH, dpathEnvValue), MetricLevel.MAJOR);
        }

        FastCompass globalCompass = MetricManager.getFastCompass(TOMCAT_GROUP, global);
        FastCompass pathCompass = null;
        // pathCompass stays null when the switch is off, so each use of it below is guarded by the
        // same switch.
        if (TOMCAT_PATH_SWITCH) {
            MetricName pathName = new MetricName(TOMCAT_REQUEST_PATH, mapOf(TOMCAT_PATH, path), MetricLevel.NORMAL);
            pathCompass = MetricManager.getFastCompass(TOMCAT_GROUP, pathName);
        }

        // Codes below 400 count as success: 302 records SUCCESS, while 404 and 500 record ERROR. A
        // code that is not an integer string makes Integer.valueOf throw NumberFormatException,
        // and nothing is recorded.
        if (HttpURLConnection.HTTP_BAD_REQUEST > Integer.valueOf(responseCode)) {
            globalCompass.record(abstractContext.span1, SUCCESS);
            if (TOMCAT_PATH_SWITCH) {
                pathCompass.record(abstractContext.span1, SUCCESS);
            }
            if (dpathStat != null) {
                FastCompass dpathCompass = MetricManager.getFastCompass(TOMCAT_GROUP, dpathStat);
                dpathCompass.record(abstractContext.span1, SUCCESS);
            }
        } else {
            globalCompass.record(abstractContext.span1, ERROR);
            if (TOMCAT_PATH_SWITCH) {
                pathCompass.record(abstractContext.span1, ERROR);
            }
            if (dpathStat != null) {
                FastCompass dpathCompass = MetricManager.getFastCompass(TOMCAT_GROUP, dpathStat);
                dpathCompass.record(abstractContext.span1, ERROR);
            }
        }
    }

}
