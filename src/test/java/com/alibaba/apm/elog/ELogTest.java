package com.alibaba.apm.elog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.apm.common.stat.EagleEyeStatServer;
import com.alibaba.apm.common.store.EagleEyeStoreServer;
import com.alibaba.apm.common.store.StoreHandler;
import com.alibaba.apm.elog.config.ELogConfig;
import com.alibaba.apm.elog.config.ELogConfigHandler;
import com.alibaba.apm.stat.SimpleStatHandler;
import com.alibaba.apm.stat.StatLogController;
import com.taobao.eagleeye.ELog;
import com.taobao.eagleeye.EagleEye;

import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

class ELogTest {

    /**
     * Keeps what is stored under its name.
     */
    static final class ListStore implements StoreHandler {
        final String name;
        final List<String> lines = new CopyOnWriteArrayList<>();

        ListStore(String name) {
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public void store(String message) {
            lines.add(message);
        }

        @Override
        public void flush() {
        }
    }

    @Test
    void detailAndStatRecordsOfATrace() throws Exception {
        ListStore detail = new ListStore("elog-detail");
        ListStore stat = new ListStore("stat-elog-stat");
        EagleEyeStoreServer.getInstance().addStoreHandler(detail);
        EagleEyeStoreServer.getInstance().addStoreHandler(stat);
        EagleEyeStatServer.getInstance().addStatHandler(new SimpleStatHandler("stat-elog-stat", stat, 1));
        ELogInitializer.getInstance().initEagleEye();
        StatLogController.start();

        EagleEye.startTrace(null, null, "/elog", 0);
        String traceId = EagleEye.getTraceId();
        ELog.info("paid a|b", "pay");
        ELog.error("failed", "refund", new IllegalStateException("no money"));
        ELog.stat("shop", "order", 5);
        ELog.stat("shop", "order", 7);
        EagleEye.endTrace("200");

        assertEquals(2, detail.lines.size());
        String[] info = detail.lines.get(0).split("(?<!\\\\)\\|", -1);
        assertEquals("INFO", info[1]);
        assertEquals(traceId, info[4]);
        assertEquals("0", info[5]);
        assertEquals("pay", info[9]);
        assertEquals("paid a\\|b", info[10]);
        String[] error = detail.lines.get(1).split("(?<!\\\\)\\|", -1);
        assertEquals("ERROR", error[1]);
        assertTrue(error[7].contains("\"exc_name\":\"java.lang.IllegalStateException\""), error[7]);

        long deadline = System.currentTimeMillis() + 5000;
        while (stat.lines.stream().noneMatch(l -> l.contains(",shop,order,")) && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        long count = 0;
        long sum = 0;
        for (String line : stat.lines) {
            if (line.contains(",shop,order,")) {
                String[] values = line.substring(line.lastIndexOf('|') + 1).split(",");
                count += Long.parseLong(values[0]);
                sum += Long.parseLong(values[1]);
            }
        }
        assertEquals(2, count, stat.lines.toString());
        assertEquals(12, sum);
        assertTrue(stat.lines.stream().anyMatch(l -> l.contains("java.lang.IllegalStateException")), stat.lines.toString());
    }

    @Test
    void malformedLengthKeepsTheSetting() {
        ELogConfig.setELogContentMaxLen(100);
        Properties prop = new Properties();
        prop.setProperty("eLogContentMaxLen", "abc");
        ELogConfigHandler.getInstance().processConfig(prop, false);
        assertEquals(100, ELogConfig.getELogContentMaxLen());
        prop.setProperty("eLogContentMaxLen", "0");
        ELogConfigHandler.getInstance().processConfig(prop, false);
        assertEquals(0, ELogConfig.getELogContentMaxLen());
        ELogConfig.setELogContentMaxLen(4096);
    }
}
