/*
 * Plain holder describing one business metric: its display name, description, metric type, value
 * text, source and destination data types, and an optional key under which its value is cached.
 * Every constructor funnels into the seven-argument one, so an omitted description or store key
 * becomes null. The shortest form marks both data types as DataType.UNKNOWN.
 */
package com.alibaba.apm.scenario.rule;

/**
 * 业务指标
 */
public class BizMetric {

    /**
     * 指标名称，展示的列名
     */
    private String name;

    private String description;

    private BizMetricType bizMetricType;


    /**
     * Kept as a string whatever sourceType says; no conversion or check against the data types
     * happens in this class.
     */
    private String value;

    private DataType sourceType;


    public DataType getDestinationType() {
        return destinationType;
    }

    public void setDestinationType(DataType destinationType) {
        this.destinationType = destinationType;
    }

    private DataType destinationType;

    /**
     * 值缓存的key
     */
    private String storeKey;


    /**
     * Leaves every field null, for callers that fill the metric in through the setters afterwards.
     */
    public BizMetric() {

    }

    /**
     * The data types go through their setters, so any subclass override of those setters also sees
     * the values passed to the constructor.
     */
    public BizMetric(String name, String description, BizMetricType bizMetricType, String value, DataType sourceType, DataType destinationType, String storeKey) {

        this.name = name;
        this.description = description;
        this.bizMetricType = bizMetricType;
        this.value = value;
        this.storeKey = storeKey;

        setSourceType(sourceType);
        setDestinationType(destinationType);
    }

    public BizMetric(String name, String description, BizMetricType bizMetricType, String value, DataType sourceType, DataType destinationType) {
        this(name, description, bizMetricType, value, sourceType, destinationType, null);
    }

    /**
     * Same as the seven-argument form with a null description, for metrics that need a store key
     * but no description.
     */
    public BizMetric(String name, BizMetricType bizMetricType, String value, DataType sourceType, DataType destinationType, String storeKey) {
        this(name, null, bizMetricType, value, sourceType, destinationType, storeKey);
    }

    public BizMetric(String name, BizMetricType bizMetricType, String value, DataType sourceType, DataType destinationType) {
        this(name, null, bizMetricType, value, sourceType, destinationType);
    }

    /**
     * Shortest form: no description, no store key and both data types UNKNOWN, so new
     * BizMetric("orders", type, "1") ends with sourceType and destinationType equal to UNKNOWN.
     */
    public BizMetric(String name, BizMetricType bizMetricType, String value) {
        this(name, bizMetricType, value, DataType.UNKNOWN, DataType.UNKNOWN);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public BizMetricType getBizMetricType() {
        return bizMetricType;
    }

    public void setBizMetricType(BizMetricType bizMetricType) {
        this.bizMetricType = bizMetricType;
    }


    public DataType getSourceType() {
        return sourceType;
    }

    public void setSourceType(DataType sourceType) {
        this.sourceType = sourceType;
    }


    public String getStoreKey() {
        return storeKey;
    }

    public void setStoreKey(String storeKey) {
        this.storeKey = storeKey;
    }
}
