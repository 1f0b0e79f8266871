/*
 * Boots the agent as EagleEyePandoraService inside a hand-built container Context and drives its
 * control and metrics pandolets as a host would. A metrics properties file written to the log
 * directory is named through a system property before init, so the metrics module starts with its
 * file reporter enabled. The control calls change global state, such as the sampling interval and
 * the RPC switch, which the finally block puts back. The test then checks that a trace ended just
 * before stop still reaches eagleeye-trace.log and that no EagleEye-StatLogController thread
 * survives stop.
 */
package com.taobao.eagleeye;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.metrics.integrate.ConfigFields;
import com.taobao.pandora.api.domain.Module;
import com.taobao.pandora.api.service.Context;
import com.taobao.pandora.api.service.loader.ClassLoaderService;
import com.taobao.pandora.api.service.registry.RegistryService;
import com.taobao.pandora.pandolet.builder.RequestBuilder;
import com.taobao.pandora.pandolet.domain.Pandolet;
import com.taobao.pandora.pandolet.domain.PandoletResponse;
import com.taobao.pandora.pandolet.service.PandoletService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

class HostTest {

    private final EagleEyeControlPandolet control = new EagleEyeControlPandolet();

    private final MetricsControlPandolet metrics = new MetricsControlPandolet();

    /**
     * Both pandolets are registered under the eagleeye module, and the same service goes into the
     * context's registry below.
     */
    private final PandoletService pandolets = new PandoletService().addPandolet("eagleeye", control).addPandolet("eagleeye", metrics);

    /**
     * Builds a request for the named service from nameValues read as name and value pairs, which
     * must hold an even number of strings, then executes it on the given pandolet directly.
     */
    private PandoletResponse call(Pandolet pandolet, String service, String... nameValues) {
        RequestBuilder request = pandolets.createRequestBuilder().call(service);
        for (int i = 0; i < nameValues.length; i += 2) {
            request.param(nameValues[i], nameValues[i + 1]);
        }
        return pandolet.execute(request.build());
    }

    /**
     * Requires status 200 and returns the entity stored under the key response.
     */
    private Object answer(Pandolet pandolet, String service, String... nameValues) {
        PandoletResponse response = call(pandolet, service, nameValues);
        assertEquals(200, response.getStatusCode(), response.toString());
        return response.getResponseEntity("response");
    }

    @Test
    void containerStartsTheAgentAndItsControlCommandsWork() throws Exception {
        Path metricsConfig = Paths.get(EagleEye.EAGLEEYE_LOG_DIR, "host-metrics.properties");
        Files.write(metricsConfig, ("com.alibaba.metrics.reporter.file.enable=true\n"
                + "com.alibaba.metrics.log.path=" + EagleEye.EAGLEEYE_LOG_DIR + "\n").getBytes());
        // Set before init so that the metrics integration reads this file.
        System.setProperty(ConfigFields.CONFIG_FILE_NAME, metricsConfig.toString());
        Context context = new Context()
                .addService(ClassLoaderService.class, () -> HostTest.class.getClassLoader())
                .addService(RegistryService.class, new RegistryService().register(PandoletService.class, pandolets))
                .addModule(new Module("eagleeye"));
        EagleEyePandoraService agent = new EagleEyePandoraService();
        agent.init(context);
        try {
            // The interval starts at 1, the value the finally block restores.
            assertEquals(1, answer(control, "getSamplingInterval"));
            assertEquals(true, answer(control, "setSamplingInterval", "interval", "5"));
            assertEquals(5, answer(control, "getSamplingInterval"));
            assertEquals(true, answer(control, "turnRpcOff"));
            assertEquals(true, answer(control, "isRpcOff"));
            PandoletResponse listeners = call(control, "listListeners");
            assertEquals("<Built-in: com.taobao.eagleeye.RpcStatLogIntercepter>", listeners.getResponseEntity("RpcStatLogIntercepter"));
            assertTrue(listeners.getEntities().containsKey("EagleEyeSimpleContextListener"));
            // Removing a listener succeeds once; the second call finds nothing and returns false.
            assertEquals(true, answer(control, "removeListener", "name", "ResampleDumpInterceptor"));
            assertEquals(false, answer(control, "removeListener", "name", "ResampleDumpInterceptor"));
            assertEquals(true, answer(metrics, "rescheduleFileReporter", "interval", "10"));
            assertEquals(true, answer(metrics, "setCollectLevel", "level", "COMPACT"));

            // The config file holds a command line followed by its argument; processing it sets
            // the interval to 7.
            Files.write(Paths.get(EagleEye.EAGLEEYE_LOG_DIR, "eagleeye_config"), "setSamplingInterval\n7\n".getBytes());
            EagleEyeConfigScript.processConfig();
            assertEquals(7, answer(control, "getSamplingInterval"));
        } finally {
            EagleEye.turnRpcOn();
            EagleEye.setSamplingInterval(1);
        }

        // This trace starts after the finally block has turned RPC back on, and it must appear
        // exactly once after stop.
        EagleEye.startTrace(null, null, "/host-before-stop", 0);
        EagleEye.endTrace("200");
        agent.stop(context);
        assertEquals(1, LogFiles.lines("eagleeye-trace.log").stream().filter(l -> l.contains(",/host-before-stop,200,")).count());
        assertTrue(Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().startsWith("EagleEye-StatLogController")));
    }
}
