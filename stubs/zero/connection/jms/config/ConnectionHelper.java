/*
 * Stand-in for the host runtime's JMS connection library, which no registry serves.
 */
package zero.connection.jms.config;

import java.util.Map;

import javax.jms.Connection;
import javax.jms.JMSException;

public class ConnectionHelper {
    /** A connection made with the credentials' "user" and "password", or the factory's defaults when they are null. */
    public static Connection createConnection(PoolingAwareConnectionFactory factory, Map<String, Object> credentials)
            throws JMSException {
        if (credentials == null) {
            return factory.createConnection(null, null);
        }
        return factory.createConnection((String) credentials.get("user"), (String) credentials.get("password"));
    }
}
