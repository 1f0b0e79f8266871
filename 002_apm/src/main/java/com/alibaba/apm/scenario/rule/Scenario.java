/*
 * Mutable bean for one scenario. Flags set how traces in it are counted, dumped and handed on, and
 * ttl counts down the hops left as it is passed downstream. Name, subName, ttl, stat, dump, force
 * and sourceDetail have setters; downward, self and temporary are only read here.
 */
package com.alibaba.apm.scenario.rule;

/**
 * A named business flow a trace belongs to, with how it is counted, dumped and handed on.
 */
public class Scenario {

    private String name;

    private String subName;

    /**
     * How many more hops downstream a downward scenario is handed on.
     */
    private int ttl;

    private boolean downward;

    private boolean self;

    private boolean stat;

    private boolean dump;

    private boolean force;

    private boolean sourceDetail;

    private boolean temporary;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSubName() {
        return subName;
    }

    public void setSubName(String subName) {
        this.subName = subName;
    }

    public int getTtl() {
        return ttl;
    }

    public void setTtl(int ttl) {
        this.ttl = ttl;
    }

    /**
     * ttl stops at 0: starting from 2, calls give 1, then 0, then 0 again; a negative ttl is left
     * as it is.
     */
    public void decreaseTTL() {
        if (ttl > 0) {
            ttl--;
        }
    }

    public boolean isDownward() {
        return downward;
    }

    public boolean isSelf() {
        return self;
    }

    public boolean isStat() {
        return stat;
    }

    public void setStat(boolean stat) {
        this.stat = stat;
    }

    public boolean isDump() {
        return dump;
    }

    public void setDump(boolean dump) {
        this.dump = dump;
    }

    public boolean isForce() {
        return force;
    }

    public void setForce(boolean force) {
        this.force = force;
    }

    public boolean isSourceDetail() {
        return sourceDetail;
    }

    public void setSourceDetail(boolean sourceDetail) {
        this.sourceDetail = sourceDetail;
    }

    public boolean isTemporary() {
        return temporary;
    }
}
