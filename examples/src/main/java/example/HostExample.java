package example;

import com.taobao.eagleeye.EagleEyeConfig;
import com.taobao.eagleeye.EagleEyeControlPandolet;
import com.taobao.eagleeye.EagleEyePandoraService;
import com.taobao.eagleeye.MetricsControlPandolet;
import com.taobao.pandora.api.domain.Module;
import com.taobao.pandora.api.service.Context;
import com.taobao.pandora.api.service.loader.ClassLoaderService;
import com.taobao.pandora.api.service.registry.RegistryService;
import com.taobao.pandora.pandolet.builder.RequestBuilder;
import com.taobao.pandora.pandolet.domain.Pandolet;
import com.taobao.pandora.pandolet.service.PandoletService;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.catalina.startup.Tomcat;
import org.eclipse.jetty.server.Server;

/**
 * Does the container's part for the agent: builds its context (module "eagleeye" with the two
 * control pandolets), starts it, then reads commands from standard input until end of input or
 * "quit", and stops it.
 *
 * With -Dhost.javax.port=P and -Dhost.jakarta.port=Q it also serves a traced web application on
 * those loopback ports (see ServletHosts); -Dhost.healthCheck=true switches on the health-check
 * URL the filters answer themselves; -Dhost.mqtt.port=M runs the MQTT broker second-level push
 * goes to on that loopback port (see PushBroker).
 *
 * Commands:
 *   PANDOLET SERVICE [NAME=VALUE ...]   run a control command, e.g. EagleEyeControl setSamplingInterval interval=5
 *   config KIND FILE                    push the file's text as the container pushes config of that kind:
 *                                       app, global, app-rule, global-rule, log-chain, log-chain-switch, log-push
 *   quit
 */
public class HostExample {

    public static void main(String[] args) throws Exception {
        PandoletService pandolets = new PandoletService()
                .addPandolet("eagleeye", new EagleEyeControlPandolet())
                .addPandolet("eagleeye", new MetricsControlPandolet());
        ClassLoaderService classLoaders = () -> Thread.currentThread().getContextClassLoader();
        Context context = new Context()
                .addService(ClassLoaderService.class, classLoaders)
                .addService(RegistryService.class, new RegistryService().register(PandoletService.class, pandolets))
                .addModule(new Module("eagleeye"));

        EagleEyePandoraService agent = new EagleEyePandoraService();
        agent.init(context);
        agent.start(context);
        EagleEyeConfig.isHealthCheckEnable = Boolean.getBoolean("host.healthCheck");
        Integer mqttPort = Integer.getInteger("host.mqtt.port");
        io.moquette.broker.Server broker = mqttPort == null ? null : PushBroker.start(mqttPort);
        Integer javaxPort = Integer.getInteger("host.javax.port");
        Server jetty = javaxPort == null ? null : ServletHosts.startJetty(javaxPort);
        Integer jakartaPort = Integer.getInteger("host.jakarta.port");
        Tomcat tomcat = jakartaPort == null ? null : ServletHosts.startTomcat(jakartaPort);
        if (jetty != null) {
            System.out.println("javax filter in Jetty on http://127.0.0.1:" + ServletHosts.port(jetty) + "/");
        }
        if (tomcat != null) {
            System.out.println("jakarta filter in Tomcat on http://127.0.0.1:" + ServletHosts.port(tomcat) + "/");
        }
        if (broker != null) {
            System.out.println("MQTT broker on tcp://127.0.0.1:" + mqttPort);
        }
        System.out.println("agent started; commands: PANDOLET SERVICE [NAME=VALUE ...] | config KIND FILE | quit");

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && !"quit".equals(line.trim())) {
            String[] words = line.trim().split("\\s+");
            try {
                if (words.length == 3 && "config".equals(words[0])) {
                    String text = new String(Files.readAllBytes(Paths.get(words[2])), StandardCharsets.UTF_8);
                    System.out.println(push(words[1], text));
                } else if (words.length >= 2) {
                    System.out.println(execute(pandolets, words));
                } else if (!line.trim().isEmpty()) {
                    System.out.println("unknown command: " + line);
                }
            } catch (Exception e) {
                System.out.println("failed: " + e);
            }
        }
        if (jetty != null) {
            jetty.stop();
        }
        if (tomcat != null) {
            tomcat.stop();
        }
        agent.stop(context);
        if (broker != null) {
            broker.stopServer();
        }
        System.out.println("agent stopped");
        System.exit(0);
    }

    /**
     * Pushes the config as the container does for its kind, and says what came of it.
     */
    private static Object push(String kind, String text) {
        switch (kind) {
            case "app":
                EagleEyeConfig.updateAppConfig(text);
                break;
            case "global":
                EagleEyeConfig.updateGlobalConfig(text);
                break;
            case "app-rule":
                EagleEyeConfig.updateAppRuleConfig(text);
                break;
            case "global-rule":
                EagleEyeConfig.updateGlobalRuleConfig(text);
                break;
            case "log-chain":
                EagleEyeConfig.updateLogChainConfig(text);
                break;
            case "log-chain-switch":
                EagleEyeConfig.updateLogChainSwitch(text);
                break;
            case "log-push":
                return EagleEyeConfig.updateLogPush(text);
            default:
                return "unknown command: config " + kind;
        }
        return "config " + kind + " pushed";
    }

    private static Object execute(PandoletService pandolets, String[] words) {
        for (Pandolet pandolet : pandolets.findPandolets("eagleeye")) {
            if (pandolet.getName().equals(words[0])) {
                RequestBuilder request = pandolets.createRequestBuilder().call(words[1]);
                for (int i = 2; i < words.length; i++) {
                    int eq = words[i].indexOf('=');
                    request.param(words[i].substring(0, Math.max(eq, 0)), words[i].substring(eq + 1));
                }
                return pandolet.execute(request.build());
            }
        }
        return "no pandolet " + words[0];
    }
}
