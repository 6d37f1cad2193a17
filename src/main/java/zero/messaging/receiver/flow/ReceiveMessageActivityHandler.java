/*
 * Copies a received message from the request part of the global context into the event result, so
 * a receive activity yields the message contents together with its content type.
 */
package zero.messaging.receiver.flow;

import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;

/**
 * Handles messaging activity for a receiver
 *
 */
public class ReceiveMessageActivityHandler {

  private static String CLASS_NAME = ReceiveMessageActivityHandler.class.getCanonicalName();
  private static Logger _logger = Logger.getLogger(CLASS_NAME);

  /**
   * Handles a receive message activity: publishes the received message contents
   * and its content type as the event result
   */
  public void onReceiveMessageActivity() {
    // The guard skips building the argument array when FINER logging is off.
    if (_logger.isLoggable(Level.FINER)) {
      LogHelper.log(_logger, Level.FINER, CLASS_NAME, "onReceiveMessageActivity", "ENTRY this:{0}", new Object[]{this});
    }
    Object result;

    // With no message stored, the result is null. Otherwise the contents attribute is read,
    // defaulting to null when absent.
    if (GlobalContext.zget("/request/messaging/message") == null) {
      result = null;
    } else {
      result = GlobalContext.zget("/request/messaging/message#contents", null);
    }

    // Falls back to plain UTF-8 text when the request has no contentType header.
    String contentType = GlobalContext.<String>zget("/request/messaging/headers/contentType", "text/plain; charset=\"UTF-8\"");
    GlobalContext.zput("/event/result", result);
    // The content type is published even when the result is null.
    GlobalContext.zput("/event/resultContentType", contentType);

    if (_logger.isLoggable(Level.FINER)) {
      LogHelper.log(_logger, Level.FINER, CLASS_NAME, "onReceiveMessageActivity", "EXIT this:{0} result:{1} contentType:{2}", new Object[]{this, result, contentType});
    }
  }
}
