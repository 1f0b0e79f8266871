/*
 * Bean holding the path of one file to push; null until set.
 */
package com.taobao.eagleeye.push;

/**
 * One file to push.
 */
public class PushPathConfig {

    private String filePath;

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }
}
