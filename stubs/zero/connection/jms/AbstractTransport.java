/*
 * Stand-in for the host runtime's JMS connection library, which no registry serves: logs the
 * exception linked to a JMSException.
 */
package zero.connection.jms;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.jms.JMSException;

import zero.core.logging.LogHelper;

public abstract class AbstractTransport {
    private static final Logger _logger = Logger.getLogger(AbstractTransport.class.getName());

    public static void logLinkedException(Level level, String className, String methodName, JMSException e) {
        if (e.getLinkedException() != null) {
            LogHelper.log(_logger, level, className, methodName, "Linked exception: {0}",
                    new Object[]{e.getLinkedException()}, e.getLinkedException());
        }
    }
}
