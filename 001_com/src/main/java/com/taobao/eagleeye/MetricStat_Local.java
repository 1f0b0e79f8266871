/*
 * Records local call metrics in the "local" group at three levels: overall, per class tagged with
 * the service name, and per class and method. A call counts as success when its result code is
 * "00" or blank.
 */
package com.taobao.eagleeye;

import com.alibaba.metrics.MetricLevel;
import com.alibaba.metrics.MetricName;

class MetricStat_Local extends MetricStatFunc {

    @Override
    public void reportMetrics(AbstractContext ctx) {
        MetricName global = MetricName.build(LOCAL).level(MetricLevel.NORMAL);
        MetricName className = MetricName.build(LOCAL_CLASS).level(MetricLevel.NORMAL)
                .tagged(SERVICE, ctx.getServiceName());
        MetricName methodName = MetricName.build(LOCAL_CLASS_METHOD).level(MetricLevel.NORMAL)
                .tagged(SERVICE, ctx.getServiceName()).tagged(METHOD, ctx.getMethodName());

        setCompassQuantity(ctx, LOCAL_GROUP, "00", global, className, methodName);
    }
}
