package zero.messaging.connection.config;

import java.util.Objects;

import javax.jms.Destination;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.command.ActiveMQQueue;
import org.apache.activemq.command.ActiveMQTopic;

import zero.connection.jms.config.PoolingAwareConnectionFactory;
import zero.core.connection.ConnectionException;
import zero.core.context.GlobalContext;

/**
 * Builds the messaging connection configurations from the config in the
 * global context.
 */
public class MessagingConfigManager {
    /** Config of the home broker: its "url" and the connection's "name". */
    public static final String HOME_BROKER = "/config/messaging/homeBroker/";

    /**
     * The one shared instance; the synchronized getter locks on it, so the check and the
     * replacement of the cached config never interleave between threads.
     */
    private static final MessagingConfigManager manager = new MessagingConfigManager();

    /** The home broker's config, kept while the config is unchanged. */
    private MessagingConnectionConfig homeBroker;

    public static MessagingConfigManager getConnectionConfigManager() {
        return manager;
    }

    /**
     * Get the home broker's connection config. The same object is returned
     * while the config is unchanged, so its pooled connections are reused.
     *
     * @throws ConnectionException if no broker URL is configured.
     */
    public synchronized MessagingConnectionConfig getHomeBrokerConnectionConfig() throws ConnectionException {
        String url = GlobalContext.zget(HOME_BROKER + "url");
        String name = GlobalContext.zget(HOME_BROKER + "name");
        // Checked first, because the comparison below calls url.equals, and a missing URL must not
        // build a factory.
        if (url == null) {
            throw new ConnectionException("No broker URL is configured at " + HOME_BROKER + "url");
        }
        // Objects.equals is used because the name may be null. A change to either value builds a
        // new config with a new factory, so connections kept by the old factory are no longer
        // handed out.
        if (homeBroker == null || !url.equals(homeBroker.url) || !Objects.equals(name, homeBroker.name)) {
            homeBroker = new MessagingConnectionConfig(name, url);
        }
        return homeBroker;
    }

    /** A named connection to a broker. */
    public static class MessagingConnectionConfig {
        private final String name;
        private final String url;
        private final PoolingAwareConnectionFactory connectionFactory;

        MessagingConnectionConfig(String name, String url) {
            this.name = name;
            this.url = url;
            this.connectionFactory = new PoolingAwareConnectionFactory(new ActiveMQConnectionFactory(url));
        }

        public String getName() {
            return name;
        }

        public PoolingAwareConnectionFactory getConnectionFactory() {
            return connectionFactory;
        }

        /** The queue, or the topic, of the given name. */
        public Destination getDestination(String name, boolean topic) {
            return topic ? new ActiveMQTopic(name) : new ActiveMQQueue(name);
        }
    }
}
