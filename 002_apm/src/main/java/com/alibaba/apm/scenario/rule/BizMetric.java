package com.alibaba.apm.scenario.rule;

/**
 * Every constructor, getter and setter throws a RuntimeException and no field exists, so no metric
 * state can be stored or returned.
 */
public class BizMetric {

    /**
     * The hint is joined between the loader name and " for the solution.", so it must read as the
     * middle of one sentence.
     */
    private static final String BOOT_CLASS_LOADER_LOAD_HINT_MSG = "it should be loaded by Pandora Container. Can not load this fake sdk class. please refer to http://git.internal.example/middleware-container/pandora-boot/wikis/faq";

    public BizMetric() {
        // The message includes the loader of this class; if the bootstrap loader loaded it,
        // getClassLoader returns null and the text reads "loaded by null".
        throw new RuntimeException("com.alibaba.apm.scenario.rule.BizMetric was loaded by " + BizMetric.class.getClassLoader()
            + ", " + BOOT_CLASS_LOADER_LOAD_HINT_MSG + " for the solution.");
    }

    /**
     * No argument is read by any constructor; null, empty or any other value ends in the same
     * exception.
     */
    public BizMetric(String name, String description,BizMetricType bizMetricType,String value, DataType sourceType,DataType destinationType) {
        throw new RuntimeException("com.alibaba.apm.scenario.rule.BizMetric was loaded by " + BizMetric.class.getClassLoader()
            + ", " + BOOT_CLASS_LOADER_LOAD_HINT_MSG + " for the solution.");
    }

    public BizMetric(String name,BizMetricType bizMetricType,String description, DataType sourceType,DataType destinationType) {
        throw new RuntimeException("com.alibaba.apm.scenario.rule.BizMetric was loaded by " + BizMetric.class.getClassLoader()
            + ", " + BOOT_CLASS_LOADER_LOAD_HINT_MSG + " for the solution.");
    }

    public BizMetric(String name,BizMetricType bizMetricType,String value) {
        throw new RuntimeException("com.alibaba.apm.scenario.rule.BizMetric was loaded by " + BizMetric.class.getClassLoader()
            + ", " + BOOT_CLASS_LOADER_LOAD_HINT_MSG + " for the solution.");
    }

    /**
     * Getters throw instead of returning null or a default, so a caller never receives a value it
     * could mistake for real data.
     */
    public String getName(){
        throw new RuntimeException("com.alibaba.apm.scenario.rule.BizMetric was loaded by " + BizMetric.class.getClassLoader()
            + ", " + BOOT_CLASS_LOADER_LOAD_HINT_MSG + " for the solution.");
    }

    public void setName(String name){
        throw new RuntimeException("com.alibaba.apm.scenario.rule.BizMetric was loaded by " + BizMetric.class.getClassLoader()
            + ", " + BOOT_CLASS_LOADER_LOAD_HINT_MSG + " for the solution.");
    }

    public String getDescription(){
        throw new RuntimeException("com.alibaba.apm.scenario.rule.BizMetric was loaded by " + BizMetric.class.getClassLoader()
            + ", " + BOOT_CLASS_LOADER_LOAD_HINT_MSG + " for the solution.");
    }

    public void setDescription(String description){
        throw new RuntimeException("com.alibaba.apm.scenario.rule.BizMetric was loaded by " + BizMetric.class.getClassLoader()
            + ", " + BOOT_CLASS_LOADER_LOAD_HINT_MSG + " for the solution.");
    }

    public String getValue(){
        throw new RuntimeException("com.alibaba.apm.scenario.rule.BizMetric was loaded by " + BizMetric.class.getClassLoader()
            + ", " + BOOT_CLASS_LOADER_LOAD_HINT_MSG + " for the solution.");
    }

    public void setValue(String value){
        throw new RuntimeException("com.alibaba.apm.scenario.rule.BizMetric was loaded by " + BizMetric.class.getClassLoader()
            + ", " + BOOT_CLASS_LOADER_LOAD_HINT_MSG + " for the solution.");
    }

    public BizMetricType getBizMetricType(){
        throw new RuntimeException("com.alibaba.apm.scenario.rule.BizMetric was loaded by " + BizMetric.class.getClassLoader()
            + ", " + BOOT_CLASS_LOADER_LOAD_HINT_MSG + " for the solution.");
    }

    public void setBizMetricType(BizMetricType bizMetricType){
        throw new RuntimeException("com.alibaba.apm.scenario.rule.BizMetric was loaded by " + BizMetric.class.getClassLoader()
            + ", " + BOOT_CLASS_LOADER_LOAD_HINT_MSG + " for the solution.");
    }

    public DataType getSourceType(){
        throw new RuntimeException("com.alibaba.apm.scenario.rule.BizMetric was loaded by " + BizMetric.class.getClassLoader()
            + ", " + BOOT_CLASS_LOADER_LOAD_HINT_MSG + " for the solution.");
    }

    public void setSourceType(DataType sourceType){
        throw new RuntimeException("com.alibaba.apm.scenario.rule.BizMetric was loaded by " + BizMetric.class.getClassLoader()
            + ", " + BOOT_CLASS_LOADER_LOAD_HINT_MSG + " for the solution.");
    }

    public DataType getDestinationType(){
        throw new RuntimeException("com.alibaba.apm.scenario.rule.BizMetric was loaded by " + BizMetric.class.getClassLoader()
            + ", " + BOOT_CLASS_LOADER_LOAD_HINT_MSG + " for the solution.");
    }

    public void setDestinationType(DataType destinationType){
        throw new RuntimeException("com.alibaba.apm.scenario.rule.BizMetric was loaded by " + BizMetric.class.getClassLoader()
            + ", " + BOOT_CLASS_LOADER_LOAD_HINT_MSG + " for the solution.");
    }
}
