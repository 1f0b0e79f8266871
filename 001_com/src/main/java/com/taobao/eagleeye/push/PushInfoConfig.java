/*
 * Bean holding one log-push config: the file lists per app group, the temporary stat dimensions
 * and a timestamp. Every field is an object type, left null until its setter runs, so readers must
 * check each one.
 */
package com.taobao.eagleeye.push;

import java.util.List;

/**
 * The log-push config: the files each app pushes, and the temporary stat dimensions.
 */
public class PushInfoConfig {

    private List<PushConfig> generalApps;

    private StatDimensionApps tempDimensions;

    private Long timestamp;

    public List<PushConfig> getGeneralApps() {
        return generalApps;
    }

    public void setGeneralApps(List<PushConfig> generalApps) {
        this.generalApps = generalApps;
    }

    public StatDimensionApps getTempDimensions() {
        return tempDimensions;
    }

    public void setTempDimensions(StatDimensionApps tempDimensions) {
        this.tempDimensions = tempDimensions;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }
}
