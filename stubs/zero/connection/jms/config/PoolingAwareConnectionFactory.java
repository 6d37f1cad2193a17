/*
 * Stand-in for the host runtime's JMS connection library, which no registry serves: a
 * connection factory that keeps the connections given back to it and hands them out again.
 */
package zero.connection.jms.config;

import java.util.concurrent.ConcurrentLinkedQueue;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;

public class PoolingAwareConnectionFactory {
    private final ConnectionFactory factory;
    private final ConcurrentLinkedQueue<Connection> kept = new ConcurrentLinkedQueue<>();

    public PoolingAwareConnectionFactory(ConnectionFactory factory) {
        this.factory = factory;
    }

    /** A kept connection when there is one, else a new one; with the factory's defaults when user is null. */
    public Connection createConnection(String user, String password) throws JMSException {
        Connection connection = kept.poll();
        if (connection != null) {
            return connection;
        }
        return user == null ? factory.createConnection() : factory.createConnection(user, password);
    }

    public void returnConnection(Connection connection) {
        kept.add(connection);
    }
}
