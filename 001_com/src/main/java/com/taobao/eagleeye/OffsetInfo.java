package com.taobao.eagleeye;

/**
 * How far a consumer has read a log file.
 */
public class OffsetInfo {

    private long offset;

    public long getOffset() {
        return offset;
    }

    public void setOffset(long offset) {
        this.offset = offset;
    }
}
