/*
 * Stand-in for the host runtime's logging helper, which no registry serves: logs through the
 * given logger, so that its resource bundle turns message keys into text.
 */
package zero.core.logging;

import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public class LogHelper {
    public static void log(Logger logger, Level level, String className, String methodName, String msg) {
        log(logger, level, className, methodName, msg, null, null);
    }

    public static void log(Logger logger, Level level, String className, String methodName, String msg, Object[] params) {
        log(logger, level, className, methodName, msg, params, null);
    }

    public static void log(Logger logger, Level level, String className, String methodName, String msg,
            Object[] params, Throwable thrown) {
        LogRecord record = new LogRecord(level, msg);
        record.setLoggerName(logger.getName());
        record.setResourceBundle(logger.getResourceBundle());
        record.setResourceBundleName(logger.getResourceBundleName());
        record.setSourceClassName(className);
        record.setSourceMethodName(methodName);
        record.setParameters(params);
        record.setThrown(thrown);
        logger.log(record);
    }
}
