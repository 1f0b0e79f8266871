/*
 * Checks that ELog records written in a trace reach the detail log with escaped, structured
 * fields, that stat calls add up per key, that recording params marks an erroring trace for dump,
 * and that a malformed content length is ignored.
 */
package com.alibaba.apm.elog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.apm.elog.config.ELogConfig;
import com.alibaba.apm.elog.config.ELogConfigHandler;
import com.alibaba.apm.stat.StatLoggerBuilder;
import com.taobao.eagleeye.ELog;
import com.taobao.eagleeye.EagleEye;
import com.taobao.eagleeye.LogFiles;
import com.taobao.eagleeye.ModuleRegisterAccess;

import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class ELogTest {

    @Test
    void detailAndStatRecordsOfATrace() {
        // the stat logger ModuleRegister asks for, built first with a short interval
        new StatLoggerBuilder("stat-elog-stat", ModuleRegisterAccess.fileStore("stat-elog-stat")).intervalSeconds(1).buildSingleton();
        ModuleRegisterAccess.init();

        EagleEye.startTrace(null, null, "/elog", 0);
        String traceId = EagleEye.getTraceId();
        ELog.info("paid a|b", "pay");
        ELog.error("failed", "refund", new IllegalStateException("no money"));
        ELog.info("shipped", "ship", "order=7", "ok", "biz-1", null, null, 0, "shop", null, null);
        ELog.stat("shop", "order", 5);
        ELog.stat("shop", "order", 7);
        EagleEye.endTrace("200");

        // The three records filtered by this trace id are expected in write order: info, error,
        // then the one with parameters.
        List<String> detail = LogFiles.await("elog-detail.log", l -> l.contains("|" + traceId + "|"), 3, 5000);
        assertEquals(3, detail.size(), detail.toString());
        // Splits on pipes not preceded by a backslash, and limit -1 keeps empty trailing fields,
        // so field indexes stay fixed.
        String[] info = detail.get(0).split("(?<!\\\\)\\|", -1);
        assertEquals("INFO", info[1]);
        assertEquals("0", info[5]);
        assertEquals("pay", info[9]);
        // The pipe inside the message paid a|b is written escaped, so field 10 reads paid a\|b and
        // the split keeps it whole.
        assertEquals("paid a\\|b", info[10]);
        String[] error = detail.get(1).split("(?<!\\\\)\\|", -1);
        assertEquals("ERROR", error[1]);
        assertTrue(error[7].contains("\"exc_name\":\"java.lang.IllegalStateException\""), error[7]);
        String[] withParams = detail.get(2).split("(?<!\\\\)\\|", -1);
        assertTrue(withParams[7].contains("\"params\":\"order=7\"") && withParams[7].contains("\"rtn_obj\":\"ok\""), withParams[7]);

        // The two stat calls on shop and order add up to a count of 2 and a sum of 5 + 7 = 12.
        long[] countAndSum = LogFiles.awaitValues("stat-elog-stat.log", l -> l.contains(",shop,order,"), 2, 5000);
        assertEquals(2, countAndSum[0]);
        assertEquals(12, countAndSum[1]);
        // The error record also produces one stat line naming its exception class.
        assertEquals(1, LogFiles.await("stat-elog-stat.log", l -> l.contains("java.lang.IllegalStateException"), 1, 5000).size());
    }

    @Test
    void errorWithRecordParamsMarksTheTraceForDump() {
        // Reset to false in finally so later tests run without parameter recording, even if an
        // assertion fails.
        ELogConfig.setEnableRecordParams(true);
        try {
            EagleEye.startTrace(null, "/elog-dump", 0, "order-7");
            String traceId = EagleEye.getTraceId();
            ELog.error("failed", "refund", new IllegalStateException("no money"));
            EagleEye.endTrace("500");

            // The expected text includes the trace name /elog-dump, the order-7 argument given to
            // startTrace and the result 500.
            List<String> dumps = LogFiles.await("atp.log", l -> l.startsWith(traceId + "|"), 1, 5000);
            assertEquals(1, dumps.size(), dumps.toString());
            assertTrue(dumps.get(0).contains("|trace|/elog-dump|[\"order-7\"]\u0012NULL\u0014\"500\"\u0014"), dumps.get(0));
        } finally {
            ELogConfig.setEnableRecordParams(false);
        }
    }

    @Test
    void malformedLengthKeepsTheSetting() {
        int before = ELogConfig.getELogContentMaxLen();
        ELogConfig.setELogContentMaxLen(100);
        try {
            Properties prop = new Properties();
            prop.setProperty("eLogContentMaxLen", "abc");
            // A non-numeric value leaves the previous 100 in place, while 0 is accepted and
            // stored.
            ELogConfigHandler.getInstance().processConfig(prop, false);
            assertEquals(100, ELogConfig.getELogContentMaxLen());
            prop.setProperty("eLogContentMaxLen", "0");
            ELogConfigHandler.getInstance().processConfig(prop, false);
            assertEquals(0, ELogConfig.getELogContentMaxLen());
        } finally {
            // Restores the length read at the start so other tests see the original setting.
            ELogConfig.setELogContentMaxLen(before);
        }
    }
}
