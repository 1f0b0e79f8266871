/*
 * Turns one named pandolet method into a metric gauge. Each getValue call builds a request for
 * methodName through the service, runs it on the pandolet, and returns the "response" entity. It
 * returns "N/A" when the status is not 200 or when anything throws. lastUpdateTime reports when
 * the most recent read began.
 */
package com.alibaba.metrics.pandolet;

import com.alibaba.metrics.Gauge;
import com.taobao.pandora.pandolet.builder.RequestBuilder;
import com.taobao.pandora.pandolet.domain.Pandolet;
import com.taobao.pandora.pandolet.domain.PandoletRequest;
import com.taobao.pandora.pandolet.domain.PandoletResponse;
import com.taobao.pandora.pandolet.service.PandoletService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PandoletGauge implements Gauge {
    private static final Logger logger = LoggerFactory.getLogger(PandoletGauge.class);

    private PandoletService service;
    private Pandolet pandolet;
    private String methodName;
    private long lastUpdated;


    public PandoletGauge(PandoletService service, Pandolet pandolet, String methodName) {
        this.service = service;
        this.pandolet = pandolet;
        this.methodName = methodName;
        this.lastUpdated = System.currentTimeMillis();
    }

    @Override
    public Object getValue() {
        RequestBuilder builder = service.createRequestBuilder().call(methodName);

        try {
            // Stamped before execute, so one value serves as the start time for the cost logged
            // below and as lastUpdateTime, even when the call fails or returns a non-200 status.
            lastUpdated = System.currentTimeMillis();
            PandoletResponse resp = pandolet.execute((PandoletRequest) builder.build());
            if (resp.getStatusCode() != 200) {
                return "N/A";
            }

            logger.debug("PandoletGauge getValue cost {} ms, pandolet={}, method={}",
                    System.currentTimeMillis() - lastUpdated, pandolet, methodName);

            return resp.getResponseEntity("response");
        } catch (Throwable t) {
            logger.warn("Error getting value from pandolet:", t);
        }

        return "N/A";
    }

    @Override
    public long lastUpdateTime() {
        return lastUpdated;
    }
}
