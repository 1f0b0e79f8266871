/*
 * Checks what traces write to eagleeye.log: a trace with two client rpcs writes three lines
 * sharing one trace id, with rpc ids 0.1, 0.2 and then 0 for the root. Printable user data keeps
 * only well-formed pairs when imported. Turning rpc off, or using an unsampled trace id, keeps a
 * trace's lines out of the log.
 */
package com.taobao.eagleeye;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class TraceLogTest {

    @Test
    void traceWithTwoRpcsWritesThreeLinesOfOneTrace() {
        // An invalid incoming id is expected to be replaced by a newly generated, valid one.
        EagleEye.startTrace("not a trace id", null, "/orders", 0);
        String traceId = EagleEye.getTraceId();
        assertNotEquals("not a trace id", traceId);
        assertTrue(EagleEyeCoreUtils.isValidTraceId(traceId));
        EagleEye.putUserData("k", "v");

        EagleEye.startRpc("inventory", "reserve", 1);
        EagleEye.remoteIp("10.1.1.1");
        // The child rpcs get ids 0.1 and 0.2 in order; the root line, with id 0, is written at
        // endTrace and comes last.
        EagleEye.rpcClientRecv("00", null);
        EagleEye.startRpc("payment", "charge", 1);
        EagleEye.rpcClientRecv("01", "declined");
        EagleEye.endTrace("200");

        // endTrace must clear the thread's context.
        assertNull(EagleEye.getRpcContext());
        List<String> lines = LogFiles.await("eagleeye.log", l -> l.startsWith(traceId + "|"), 3, 5000);
        assertEquals(3, lines.size(), lines.toString());
        // The -1 limit keeps trailing empty fields, so indexes stay fixed: 3 rpc id, 4
        // service@method or trace name, 5 result, 7 remote ip, 8 user data.
        String[] first = lines.get(0).split("\\|", -1);
        assertEquals("0.1", first[3]);
        assertEquals("inventory@reserve", first[4]);
        assertEquals("00", first[5]);
        assertEquals("10.1.1.1", first[7]);
        // User data put before the rpc started also appears on the child's line.
        assertEquals("k=v&", first[8]);
        String[] second = lines.get(1).split("\\|", -1);
        assertEquals("0.2", second[3]);
        assertEquals("01", second[5]);
        String[] root = lines.get(2).split("\\|", -1);
        assertEquals("0", root[3]);
        assertEquals("/orders", root[4]);
        assertEquals("200", root[5]);
    }

    @Test
    void printableUserDataImportsWhatItExports() {
        EagleEye.startTrace(null, null, "/import", 0);
        // "bad" has no '=' and "=z" has an empty key, so the assert expects both to be dropped,
        // while a value with a space is kept.
        EagleEye.getRpcContext().importPrintableUserData("a=1&b=x y&bad&=z&");
        assertEquals("a=1&b=x y&", EagleEye.exportPrintableUserData());
        EagleEye.endTrace("200");
    }

    @Test
    void rpcOffAndSamplingKeepLinesOut() {
        EagleEye.turnRpcOff();
        try {
            EagleEye.startTrace(null, null, "/off", 0);
            String off = EagleEye.getTraceId();
            EagleEye.endTrace("200");
            EagleEye.turnRpcOn();
            // A large interval leaves most ids unsampled; the loop generates ids until isSampled
            // reports one unsampled.
            EagleEye.setSamplingInterval(9999);
            String unsampled = null;
            for (int i = 0; unsampled == null; i++) {
                String id = EagleEye.generateTraceId(null);
                if (!EagleEye.isSampled(id)) {
                    unsampled = id;
                }
            }
            EagleEye.startTrace(unsampled, null, "/unsampled", 0);
            EagleEye.endTrace("200");
            EagleEye.setSamplingInterval(1);
            // The marker trace is written with interval 1 after the other two have ended. Waiting
            // for its line gives the writer time to write theirs, if it were going to.
            EagleEye.startTrace(null, null, "/marker", 0);
            String marker = EagleEye.getTraceId();
            EagleEye.endTrace("200");

            LogFiles.await("eagleeye.log", l -> l.startsWith(marker + "|"), 1, 5000);
            List<String> all = LogFiles.lines("eagleeye.log");
            final String unsampledId = unsampled;
            assertTrue(all.stream().noneMatch(l -> l.startsWith(off + "|") || l.startsWith(unsampledId + "|")));
        } finally {
            // Restores rpc on and interval 1 even on failure, for later tests.
            EagleEye.turnRpcOn();
            EagleEye.setSamplingInterval(1);
        }
    }
}
