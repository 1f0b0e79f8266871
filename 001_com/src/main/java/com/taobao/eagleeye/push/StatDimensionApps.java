/*
 * Bean holding the host, port and URL that temporary stats are sent to, and a map from app name to
 * the dimensions that app counts. All fields start null; the port is boxed, so a port that was
 * never set reads as null, not 0.
 */
package com.taobao.eagleeye.push;

import java.util.HashMap;
import java.util.List;

/**
 * Where temporary stats go, and the services and methods each app counts for them.
 */
public class StatDimensionApps {

    private String statlogHost;

    private Integer statlogPort;

    private String statlogUrl;

    private HashMap<String, List<StatDimension>> stats;

    public String getStatlogHost() {
        return statlogHost;
    }

    public void setStatlogHost(String statlogHost) {
        this.statlogHost = statlogHost;
    }

    public Integer getStatlogPort() {
        return statlogPort;
    }

    public void setStatlogPort(Integer statlogPort) {
        this.statlogPort = statlogPort;
    }

    public String getStatlogUrl() {
        return statlogUrl;
    }

    public void setStatlogUrl(String statlogUrl) {
        this.statlogUrl = statlogUrl;
    }

    public HashMap<String, List<StatDimension>> getStats() {
        return stats;
    }

    public void setStats(HashMap<String, List<StatDimension>> stats) {
        this.stats = stats;
    }
}
