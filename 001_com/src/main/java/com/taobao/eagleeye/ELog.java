package com.taobao.eagleeye;

import com.alibaba.apm.elog.ELogProcessor;

/**
 * ELog Profiler
 * 业务日志接口
 *
 **/
public class ELog {

    /**
     * These level names are passed verbatim to ELogProcessor as the record level.
     */
    private static final String INFO_LEVEL = "INFO";
    private static final String WARN_LEVEL = "WARN";
    private static final String ERROR_LEVEL = "ERROR";

    /*  -------------------------------------  INFO  -------------------------------------  */

    /**
     * 输出INFO日志
     *
     * @param content log content.
     */
    public static void info(String content) {
        // The short overloads fill in an empty title and a null throwable. Every public overload
        // ends in one of the private log methods below.
        info(content, "", null);
    }

    /**
     * 输出INFO日志
     *
     * @param content log content.
     * @param title log title.
     */
    public static void info(String content, String title) {
        info(content, title, null);
    }

    /**
     * 输出INFO日志
     *
     * @param content log content.
     * @param t the exception of the business
     */
    public static void info(String content, Throwable t) {
        info(content, "", t);
    }

    /**
     * 输出INFO日志
     *
     * @param content log content.
     * @param title log title.
     * @param t the exception of the business.
     */
    public static void info(String content, String title, Throwable t) {
        // This is the narrowest processDetail call: it carries no domain, kv data or index fields.
        log(INFO_LEVEL, content, title, t);
    }

    /**
     * 输出INFO日志
     * @param content log content.
     * @param title log title.
     * @param bizDomain biz domain.
     * @param t the exception of the business.
     */
    public static void info(String content, String title, String bizDomain, Throwable t) {
        // kvJson is passed as null, so this equals the five-argument form with no key value pairs.
        log(INFO_LEVEL, content, title, bizDomain, null, t);
    }

    /**
     * 输出INFO日志
     *
     * @param content log content.
     * @param title log title.
     * @param bizDomain biz domain.
     * @param kvJson key value pairs.
     * @param t the exception of the business.
     */
    public static void info(String content, String title, String bizDomain, String kvJson, Throwable t) {
        log(INFO_LEVEL, content, title, bizDomain, kvJson, t);
    }

    /**
     * 输出INFO日志
     *
     * @param content log content.
     * @param title log title.
     * @param bizDomain biz domain.
     * @param kvJson key value pairs.
     * @param appendMsg custom info without exception message, and it will be directly appended to the end of log.
     * @param t the exception of the business.
     */
    public static void info(String content, String title, String bizDomain, String kvJson, String appendMsg, Throwable t) {
        log(INFO_LEVEL, content, title, bizDomain, kvJson, appendMsg, t);
    }

    /**
     * 输出INFO日志
     *
     * @param content log content.
     * @param title log title.
     * @param params log params.
     * @param rtnObj log return object.
     * @param bizId biz unique id.
     * @param bizIndex biz key index.
     * @param indexName biz index name.
     * @param indexCost biz index cost.
     * @param bizDomain biz domain.
     * @param kvJson key value pairs.
     * @param t the exception of the business.
     */
    public static void info(String content, String title, String params, String rtnObj, String bizId, String bizIndex,
            String indexName, int indexCost, String bizDomain, String kvJson, Throwable t){
        // This call goes through the longer processDetail form, with indexCode passed as null.
        log(INFO_LEVEL, content, title, params, rtnObj, bizId, bizIndex, indexName, indexCost, bizDomain, kvJson, t);
    }

    /**
     * 输出INFO日志
     *
     * @param content log content.
     * @param title log title.
     * @param bizId biz unique id.
     * @param bizIndex biz key index.
     * @param indexName biz index name.
     * @param indexCost biz index cost.
     * @param indexCode biz index integer data.
     * @param bizDomain biz domain.
     * @param kvJson key value pairs.
     * @param t the exception of the business.
     */
    public static void info(String content, String title, String bizId, String bizIndex,
            String indexName, int indexCost, String indexCode, String bizDomain, String kvJson, Throwable t){
        log(INFO_LEVEL, content, title, bizId, bizIndex, indexName, indexCost, indexCode, bizDomain, kvJson, t);
    }

    /*  -------------------------------------  WARN  -------------------------------------  */

    /**
     * 输出WARN日志
     *
     * @param content log content.
     */
    public static void warn(String content) {
        // Same defaults as the INFO overloads: an empty title and a null throwable. Only the level
        // string differs.
        warn(content, "", null);
    }

    /**
     * 输出WARN日志
     *
     * @param content log content.
     * @param title log title.
     */
    public static void warn(String content, String title) {
        warn(content, title, null);
    }

    /**
     * 输出WARN日志
     *
     * @param content log content.
     * @param t the exception of the business
     */
    public static void warn(String content, Throwable t) {
        warn(content, "", t);
    }

    /**
     * 输出WARN日志
     *
     * @param content log content.
     * @param title log title.
     * @param t the exception of the business.
     */
    public static void warn(String content, String title, Throwable t) {
        // WARN mirrors INFO overload for overload, so a change to one set should be made to the
        // others as well.
        log(WARN_LEVEL, content, title, t);
    }

    /**
     * 输出WARN日志
     * @param content log content.
     * @param title log title.
     * @param bizDomain biz domain.
     * @param t the exception of the business.
     */
    public static void warn(String content, String title, String bizDomain, Throwable t) {
        log(WARN_LEVEL, content, title, bizDomain, null, t);
    }

    /**
     * 输出WARN日志
     *
     * @param content log content.
     * @param title log title.
     * @param bizDomain biz domain.
     * @param kvJson key value pairs.
     * @param t the exception of the business.
     */
    public static void warn(String content, String title, String bizDomain, String kvJson, Throwable t) {
        log(WARN_LEVEL, content, title, bizDomain, kvJson, t);
    }

    /**
     * 输出WARN日志
     *
     * @param content log content.
     * @param title log title.
     * @param bizDomain biz domain.
     * @param kvJson key value pairs.
     * @param appendMsg custom info without exception message, and it will be directly appended to the end of log.
     * @param t the exception of the business.
     */
    public static void warn(String content, String title, String bizDomain, String kvJson, String appendMsg, Throwable t) {
        log(WARN_LEVEL, content, title, bizDomain, kvJson, appendMsg, t);
    }

    /**
     * 输出WARN日志
     *
     * @param content log content.
     * @param title log title.
     * @param params log params.
     * @param rtnObj log return object.
     * @param bizId biz unique id.
     * @param bizIndex biz key index.
     * @param indexName biz index name.
     * @param indexCost biz index cost.
     * @param bizDomain biz domain.
     * @param kvJson key value pairs.
     * @param t the exception of the business.
     */
    public static void warn(String content, String title, String params, String rtnObj, String bizId, String bizIndex,
            String indexName, int indexCost, String bizDomain, String kvJson, Throwable t){
        log(WARN_LEVEL, content, title, params, rtnObj, bizId, bizIndex, indexName, indexCost, bizDomain, kvJson, t);
    }

    /**
     * 输出WARN日志
     *
     * @param content log content.
     * @param title log title.
     * @param bizId biz unique id.
     * @param bizIndex biz key index.
     * @param indexName biz index name.
     * @param indexCost biz index cost.
     * @param indexCode biz index integer data.
     * @param bizDomain biz domain.
     * @param kvJson key value pairs.
     * @param t the exception of the business.
     */
    public static void warn(String content, String title, String bizId, String bizIndex,
            String indexName, int indexCost, String indexCode, String bizDomain, String kvJson, Throwable t){
        log(WARN_LEVEL, content, title, bizId, bizIndex, indexName, indexCost, indexCode, bizDomain, kvJson, t);
    }

    /*  -------------------------------------  ERROR  -------------------------------------  */

    /**
     * 输出ERROR日志
     *
     * @param content log content.
     */
    public static void error(String content) {
        // Same defaults as the INFO and WARN overloads: an empty title and a null throwable.
        error(content, "", null);
    }

    /**
     * 输出ERROR日志
     *
     * @param content log content.
     * @param title log title.
     */
    public static void error(String content, String title) {
        error(content, title, null);
    }

    /**
     * 输出ERROR日志
     *
     * @param content log content.
     * @param t the exception of the business
     */
    public static void error(String content, Throwable t) {
        error(content, "", t);
    }

    /**
     * 输出ERROR日志
     *
     * @param content log content.
     * @param title log title.
     * @param t the exception of the business.
     */
    public static void error(String content, String title, Throwable t) {
        // ERROR mirrors INFO overload for overload; only the level string differs.
        log(ERROR_LEVEL, content, title, t);
    }

    /**
     * 输出ERROR日志
     * @param content log content.
     * @param title log title.
     * @param bizDomain biz domain.
     * @param t the exception of the business.
     */
    public static void error(String content, String title, String bizDomain, Throwable t) {
        log(ERROR_LEVEL, content, title, bizDomain, null, t);
    }

    /**
     * 输出ERROR日志
     *
     * @param content log content.
     * @param title log title.
     * @param bizDomain biz domain.
     * @param kvJson key value pairs.
     * @param t the exception of the business.
     */
    public static void error(String content, String title, String bizDomain, String kvJson, Throwable t) {
        log(ERROR_LEVEL, content, title, bizDomain, kvJson, t);
    }

    /**
     * 输出ERROR日志
     *
     * @param content log content.
     * @param title log title.
     * @param bizDomain biz domain.
     * @param kvJson key value pairs.
     * @param appendMsg custom info without exception message, and it will be directly appended to the end of log.
     * @param t the exception of the business.
     */
    public static void error(String content, String title, String bizDomain, String kvJson, String appendMsg, Throwable t) {
        log(ERROR_LEVEL, content, title, bizDomain, kvJson, appendMsg, t);
    }

    /**
     * 输出ERROR日志
     *
     * @param content log content.
     * @param title log title.
     * @param params log params.
     * @param rtnObj log return object.
     * @param bizId biz unique id.
     * @param bizIndex biz key index.
     * @param indexName biz index name.
     * @param indexCost biz index cost.
     * @param bizDomain biz domain.
     * @param kvJson key value pairs.
     * @param t the exception of the business.
     */
    public static void error(String content, String title, String params, String rtnObj, String bizId, String bizIndex,
            String indexName, int indexCost, String bizDomain, String kvJson, Throwable t){
        log(ERROR_LEVEL, content, title, params, rtnObj, bizId, bizIndex, indexName, indexCost, bizDomain, kvJson, t);
    }

    /**
     * 输出ERROR日志
     *
     * @param content log content.
     * @param title log title.
     * @param bizId biz unique id.
     * @param bizIndex biz key index.
     * @param indexName biz index name.
     * @param indexCost biz index cost.
     * @param indexCode biz index integer data.
     * @param bizDomain biz domain.
     * @param kvJson key value pairs.
     * @param t the exception of the business.
     */
    public static void error(String content, String title, String bizId, String bizIndex,
            String indexName, int indexCost, String indexCode, String bizDomain, String kvJson, Throwable t){
        log(ERROR_LEVEL, content, title, bizId, bizIndex, indexName, indexCost, indexCode, bizDomain, kvJson, t);
    }

    /*  -------------------------------------  INNER  -------------------------------------  */

    private static void log(String level, String content, String title, Throwable t) {
        // The RPC context is fetched on every call and handed over with the record, so each entry
        // gets whatever context EagleEye returns at that moment.
        ELogProcessor.processDetail(level, content, title, t, EagleEye.getRpcContext());
    }

    private static void log(String level, String content, String title, String bizDomain, String kvJson, Throwable t) {
        ELogProcessor.processDetail(level, content, title, bizDomain, kvJson, t, EagleEye.getRpcContext());
    }

    private static void log(String level, String content, String title, String bizDomain, String kvJson, String appendMsg, Throwable t) {
        ELogProcessor.processDetail(level, content, title, bizDomain, kvJson, appendMsg, t, EagleEye.getRpcContext());
    }

    private static void log(String level, String content, String title, String params, String rtnObj, String bizId,
        String bizIndex, String indexName, int indexCost, String bizDomain, String kvJson, Throwable t) {
        // The params and return object go into the record beside the biz fields. Here both
        // indexCode and the argument after kvJson are null.
        ELogProcessor.processDetail(level, content, title, params, rtnObj, bizId, bizIndex, indexName, indexCost, null,
            bizDomain, kvJson, null, t, EagleEye.getRpcContext());
    }

    private static void log(String level, String content, String title, String bizId,
        String bizIndex, String indexName, int indexCost, String indexCode, String bizDomain, String kvJson, Throwable t) {
        // The processDetail form without params and return object; only the argument after kvJson
        // is null here.
        ELogProcessor.processDetail(level, content, title, bizId, bizIndex, indexName, indexCost, indexCode, bizDomain,
            kvJson, null, t, EagleEye.getRpcContext());
    }

    /*  -------------------------------------  STAT  -------------------------------------  */

    /**
     * 统计信息输出
     *
     * @param bizName 打印信息内容
     * @param sum 计数
     */
    public static void stat(String bizName, long sum) {
        // Without a domain, an empty string is passed, not null.
        stat("", bizName, sum, null);
    }

    /**
     * 统计信息输出
     *
     * @param bizName 打印信息内容
     * @param sum 计数
     * @param t 异常日志
     */
    public static void stat(String bizName, long sum, Throwable t) {
        stat("", bizName, sum, t);
    }

    /**
     * 统计信息输出
     *
     * @param bizDomain 打印信息的domain
     * @param bizName 打印信息内容
     */
    public static void stat(String bizDomain, String bizName) {
        // Without a sum, the count is 1.
        stat(bizDomain, bizName, 1, null);
    }

    /**
     * 统计信息输出
     *
     * @param bizDomain 打印信息的domain
     * @param bizName 打印信息内容
     * @param sum 计数
     */
    public static void stat(String bizDomain, String bizName, long sum) {
        stat(bizDomain, bizName, sum, null);
    }

    /**
     * 统计信息输出
     *
     * @param bizDomain 打印信息的domain
     * @param bizName 打印信息内容
     * @param sum 计数
     * @param t 异常日志
     */
    public static void stat(String bizDomain, String bizName, long sum, Throwable t) {
        // Unlike the detail logs, stat records are sent without an RPC context.
        ELogProcessor.processStat(bizDomain, bizName, sum, t);
    }
}
