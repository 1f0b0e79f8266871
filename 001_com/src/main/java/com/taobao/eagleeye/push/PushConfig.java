/*
 * Bean pairing a list of app names with the files those apps push; both lists are null until set.
 */
package com.taobao.eagleeye.push;

import java.util.List;

/**
 * The files the listed apps push.
 */
public class PushConfig {

    private List<String> apps;

    private List<PushPathConfig> paths;

    public List<String> getApps() {
        return apps;
    }

    public void setApps(List<String> apps) {
        this.apps = apps;
    }

    public List<PushPathConfig> getPaths() {
        return paths;
    }

    public void setPaths(List<PushPathConfig> paths) {
        this.paths = paths;
    }
}
