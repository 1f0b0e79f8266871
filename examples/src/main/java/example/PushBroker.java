package example;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;

import java.io.IOException;
import java.util.Properties;

/**
 * The MQTT broker the agent's second-level push publishes to, inside this JVM on 127.0.0.1,
 * keeping nothing on disk and sending nothing anywhere else.
 */
public final class PushBroker {

    private PushBroker() {
    }

    public static Server start(int port) throws IOException {
        Properties config = new Properties();
        config.setProperty("host", "127.0.0.1");
        config.setProperty("port", String.valueOf(port));
        config.setProperty("allow_anonymous", "true");
        config.setProperty("persistence_enabled", "false");
        config.setProperty("telemetry_enabled", "false");
        Server broker = new Server();
        broker.startServer(new MemoryConfig(config));
        return broker;
    }
}
