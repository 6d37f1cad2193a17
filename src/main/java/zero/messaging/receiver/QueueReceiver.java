package zero.messaging.receiver;

import java.io.FileNotFoundException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.jms.Connection;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.Session;

import zero.connection.jms.AbstractTransport;
import zero.connection.jms.config.ConnectionHelper;
import zero.connection.jms.config.PoolingAwareConnectionFactory;
import zero.core.ShutdownCounter;
import zero.core.connection.ConnectionException;
import zero.core.context.GlobalContext;
import zero.core.events.EventEngine;
import zero.core.events.dispatcher.OneDispatcher;
import zero.core.logging.LogHelper;
import zero.messaging.connection.config.MessagingConfigManager;

/**
 * Receive messages from a set of queues.
 *
 * <p>Inputs, read from the request block:-
 * <ul><li>
 *   The name of the queue to be read from.
 * </li></ul>
 *
 * <p>Error conditions are reported as SEVERE log messages and a non-2xx
 * return status code.
 */
public class QueueReceiver {
    private static final String CLASS_NAME = QueueReceiver.class.getName();
    private static Logger _logger = Logger.getLogger(CLASS_NAME, QueueReceiver.class.getPackage().getName() + ".messages");


    public static final String QUEUE_NAME = "queueName";
    public static final String KICKER_NAME = "kickerName";
    public static final String APP_NAME = "appName";


    /** Key of the queue name in the event data. */
    public static final String QUEUE = "queue";
    /** Name of the event fired to process a message. */
    public static final String MESSAGE_EVENT = "message";

    /** Timeout for receiving from the queue. */
    protected static final long RECEIVE_TIMEOUT = 5000L;

    /** Timeout for no activity until the JMS resources are released. */
    protected static final long PROCESSOR_TIMEOUT = 10* 1000;


    /** Keys of the "processMessage" calls which are currently in progress. */
    private static ConcurrentMap<String,Boolean> processingRecords = new ConcurrentHashMap<String,Boolean>();


    /**
     * Extracts the required parameters, processes one message from the
     * queue and sets the response status.
     */
    public void onPOST() {
        if (_logger.isLoggable(Level.FINER)) {
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "onPOST",
                    "ENTRY: this:{0}", new Object[]{this});
        }

        boolean success = false;

        // Extract the queue name. If not specified, then log the error message
        // and end the method.
        String queueName = GlobalContext.zget("/request/params/" + QUEUE_NAME, null);
        if (queueName == null) {
            LogHelper.log(_logger, Level.SEVERE, CLASS_NAME, "onPOST", "CWPZA5410", new Object[]{QUEUE_NAME});

        } else {
            // Get the Kicker name from the request parameters. If undefined,
            // then log the error message and end the method.
            String kickerName = GlobalContext.zget("/request/params/" + KICKER_NAME, null);
            String appName = GlobalContext.zget("/request/params/" + APP_NAME, null);
            if (kickerName == null) {
                LogHelper.log(_logger, Level.SEVERE, CLASS_NAME, "onPOST", "CWPZA5411", new Object[]{KICKER_NAME});

            } else {

                // Use the queue name to ensure that there is just one message
                // processor of each name running at any one time.
                String processingKey = kickerName +
                        "/" + appName +
                        "##" + queueName;
                // put() both checks and claims the key in one atomic step, so only one request per
                // kicker, app and queue gets through. A non-null previous value means another
                // request is already processing that key, and this request ends with status 500.
                Boolean processingFlag = processingRecords.put(processingKey,
                        Boolean.TRUE);
                if (processingFlag != null) {
                    // A message processor is already in progress. Reject the
                    // additional request with a non-200 return code.
                    success = false;

                } else {
                    try {
                        // Use any existing MessageProcessor, otherwise create one.
                        MessageProcessor messageProcessor = getMessageProcessor(appName, kickerName, queueName);
                        success = messageProcessor.processMessage();

                    } finally {
                        // The key is removed in finally so that an exception from
                        // getMessageProcessor or processMessage cannot leave it claimed. A key
                        // left claimed would make every later request for it fail with 500.
                        processingRecords.remove(processingKey);
                    }
                }
            }
        }

        // Set the response status.
        GlobalContext.zput("/request/status", success ? 200 : 500);
        if (_logger.isLoggable(Level.FINER)) {
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "onPOST",
                    "EXIT: this:{0} success:{1}", new Object[]{this, success});
        }
    }


    /**
     * Expire the idle MessageProcessors, to close down the JMS connection
     * used by them.
     */
    public void onTimer() {
        if (_logger.isLoggable(Level.FINER)) {
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "onTimer",
                    "ENTRY: this:{0}", new Object[]{this});
        }

        // Expire any MessageProcessors that have not been used recently. If
        // the MessageProcessor has expired, then its JMS resources are closed.
        expireMessageProcessors();

        if (_logger.isLoggable(Level.FINER)) {
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "onTimer",
                    "EXIT: this:{0}", new Object[]{this});
        }
    }


    /**
     * Release any errant JMS resources when the container is shutting down.
     */
    public void onStop() {
        if (_logger.isLoggable(Level.FINER)) {
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "onStop",
                    "ENTRY: this:{0}", new Object[]{this});
        }

        // This is paired with shutdownFinished on the shutdown thread. The counter records that
        // closing is still under way after onStop has returned.
        ShutdownCounter.startShutdown();

        // We close down the MessageProcessors on a separate thread. This
        // allows the onStop() method to return immediately, allowing the
        // container to shut down.
        Thread shutdownThread = new Thread("close message processors") {
            @Override public void run() {
                closeDownMessageProcessors();
                // This is reached only after closeDownMessageProcessors returns normally. If it
                // throws, this call is skipped.
                ShutdownCounter.shutdownFinished();
            }
        };
        // The thread can block on the class lock and on processor locks while messages finish,
        // which is why this work is kept off onStop.
        shutdownThread.start();

        if (_logger.isLoggable(Level.FINER)) {
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "onStop",
                    "EXIT: this:{0}", new Object[]{this});
        }
    }


    /**
     * Get the MessageProcessor for the applicable Kicker and queue.
     *
     * @param appName the name of the App where the MessageProcessor will be
     *                executing.
     * @param kickerName  The name of the Kicker that created this MessageProcessor.
     * @param queueName   The name of the queue that the MessageProcessor reads from.
     *
     * @return the MessageProcessor
     */
    protected static synchronized MessageProcessor getMessageProcessor(String appName, String kickerName, String queueName) {
        if (_logger.isLoggable(Level.FINER)) {
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "getMessageProcessor",
                    "ENTRY: appName:{0} kickerName:{1} queueName:{2}", new Object[] {appName, kickerName, queueName});
        }

        // The format is kickerName + "/" + appName + "##" + queueName. For example, kicker "k1",
        // app "a" and queue "q" give "k1/a##q".
        String key = kickerName +
                "/" + appName +
                "##" + queueName;
        if (_logger.isLoggable(Level.FINEST)) {
            LogHelper.log(_logger, Level.FINEST, CLASS_NAME, "getMessageProcessor",
                    "messageProcessors:{0} key:{1}", new Object[]{messageProcessors, key});
        }

        // messageProcessors is null only after closeDownMessageProcessors has run. From then on,
        // each call gets a new processor with caching disabled. That processor is never stored, so
        // its JMS resources are released after its single message.
        MessageProcessor result = (messageProcessors == null) ? null : messageProcessors.get(key);
        if (result==null) {
            boolean isResourceCachingDisabled = (messageProcessors==null);
            result = new MessageProcessor(kickerName, queueName, isResourceCachingDisabled);

            // Adding the MessageProcessor to the map enables JMS resource
            // caching.
            if (!isResourceCachingDisabled) {
                // Only processors stored here are seen by expireMessageProcessors and
                // closeDownMessageProcessors.
                messageProcessors.put(key, result);
            }
        }

        if (_logger.isLoggable(Level.FINER)) {
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "getMessageProcessor",
                    "EXIT: result:{0}", new Object[]{result});
        }
        return result;
    }


    /**
     * Iterate through the currently known MessageProcessors, expiring and
     * releasing the resources for those that have not been used recently.
     */
    protected static synchronized void expireMessageProcessors() {
        if (_logger.isLoggable(Level.FINER)) {
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "expireMessageProcessors",
                    "ENTRY: messageProcessors:{0}", new Object[]{messageProcessors});
        }

        if (messageProcessors != null) {
            // Each expireIfIdle takes that processor's lock, so a processor busy in processMessage
            // delays this loop until its message is done.
            for (Map.Entry<String, MessageProcessor> entry : messageProcessors.entrySet()) {
                entry.getValue().expireIfIdle();
            }
        }

        if (_logger.isLoggable(Level.FINER)) {
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "expireMessageProcessors", "EXIT");
        }
    }


    /**
     * Iterate through the currently known MessageProcessors, releasing the
     * JMS resources that they allocated.
     * <br>&nbsp;<br>
     * This is intended for use when the server is shutting down.
     */
    protected static synchronized void closeDownMessageProcessors() {
        if (_logger.isLoggable(Level.FINER)) {
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "closeDownMessageProcessors",
                    "ENTRY: messageProcessors:{0}", new Object[]{messageProcessors});
        }

        // Note that we set the messageProcessors field null after closing down
        // the MessageProcessors. This disables caching of the JMS resources,
        // allowing everything to be closed and deallocated.
        try {
            if (messageProcessors != null) {
                // This holds the class lock and then takes each processor's lock in turn. A
                // processor that is busy in processMessage is closed only after its current
                // message finishes.
                for (Map.Entry<String,MessageProcessor> entry : messageProcessors.entrySet()) {
                    entry.getValue().disableResourceCachingAndReleaseResources();
                }
            }
        } finally {
            // The field is nulled in finally, so a failure while closing one processor still
            // switches every later getMessageProcessor call to uncached processors.
            messageProcessors = null;
        }

        if (_logger.isLoggable(Level.FINER)) {
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "closeDownMessageProcessors", "EXIT");
        }
    }


    /** Cached MessageProcessors by key; null once shut down, which disables caching. */
    private static Map<String,MessageProcessor> messageProcessors = new HashMap<String,MessageProcessor>();

    /**
     * Internal class used to reuse the JMS connections and sessions between
     * calls in-to the Receiver.
     */
    protected static class MessageProcessor {
        private String kickerName;

        private String queueName;

        /** If true, then caching of the JMS resources is disabled. */
        private boolean isResourceCachingDisabled;

        /** The name of the Connection instance. */
        private String connectionName;

        private PoolingAwareConnectionFactory connectionFactory;

        private Connection connection;
        private Session session;
        private MessageConsumer consumer;

        /** Time the resources were initialised. If zero, they are not initialised. */
        private long initialisedTime;

        /** Last time that the resources were used. If zero, then the resources
         *  have already been expired. */
        private long lastUsedTime;

     // Statistics clock values
        private long startClock;
        private long startedClock;
        private long receivedMessageClock;
        private long processedMessageClock;
        private long endClock;

        /**
         * Create a message processor for the given queue.
         *
         * @param kickerName  The name of the Kicker that created this MessageProcessor.
         * @param queueName   The name of the queue that the MessageProcessor reads from.
         * @param isResourceCachingDisabled Set true to disable caching of the
         *        JMS resources.
         */
        protected MessageProcessor(String kickerName, String queueName, boolean isResourceCachingDisabled) {
            this.kickerName = kickerName;
            this.queueName = queueName;
            this.isResourceCachingDisabled = isResourceCachingDisabled;
        }


        @Override
        public String toString() {
            return super.toString() + "{" + kickerName + "," + queueName + "}";
        }


        /**
         * Test whether this MessageProcessor has JMS resources caching disabled.
         * 
         * @return true if resource caching is disabled. 
         */
        protected synchronized boolean isResourceCachingDisabled() {
            return this.isResourceCachingDisabled;
        }

        /**
         * Read one message from the queue and process it with an event,
         * initialising the JMS resources first if needed.
         *
         * @return if all went well, then true is returned.
         */
        protected synchronized boolean processMessage() {
            if (_logger.isLoggable(Level.FINER)) {
                LogHelper.log(_logger, Level.FINER, CLASS_NAME, "processMessage",
                        "ENTRY: this:{0}", new Object[]{this});
            }
            boolean success = false;

            startClock = System.currentTimeMillis();

            try {
                // Initialise the JMS resources, if needed.
                if (initialisedTime == 0) {
                    // Get the HomeBroker connection for the configuration details.
                    // This is done each time that initialisation of the JMS
                    // resources happens, with the expectation that the MessagingHomeBroker
                    // definition is updated at the same time as everything else is
                    // restarted, so data is always consistent.
                    MessagingConfigManager.MessagingConnectionConfig messagingConnectionConfig =
                        MessagingConfigManager.getConnectionConfigManager().getHomeBrokerConnectionConfig();
                    this.connectionFactory = messagingConnectionConfig.getConnectionFactory();

                    // Get the connection name for logging
                    this.connectionName = messagingConnectionConfig.getName();


                    // Look for credentials.
                    Object credentials = GlobalContext.zget("/config/messaging/client/receiverCredentials");
                    // A value that is not a Map leaves initialisedTime at zero. No message is then
                    // read, success stays false, and the finally block calls
                    // releaseResources(true).
                    if (credentials != null && !(credentials instanceof Map)) {
                        // User specified credentials were wrong type. Log a message;
                        // the resources stay uninitialised.
                        LogHelper.log(_logger, Level.SEVERE, CLASS_NAME,
                                "processMessage",  "CWPZA5405",
                                new Object[]{"/config/messaging/client/receiverCredentials"});

                    } else {
                        // If user specified credentials are available, then they will be
                        // used. If not, then container managed credentials will be used.
                        @SuppressWarnings("unchecked") Map<String,Object> credSubMap = (Map<String,Object>)credentials;

                        // Create the connection (pass in the user specified credentials).
                        this.connection = ConnectionHelper.createConnection(this.connectionFactory,
                                credSubMap);
                        Destination queue = messagingConnectionConfig.getDestination(queueName, false);

                        // Create the session and consumer objects.
                        this.session = this.connection.createSession(true, Session.AUTO_ACKNOWLEDGE);
                        this.consumer = this.session.createConsumer(queue);

                        // Start the connection running.
                        this.connection.start();

                        // Mark that the resources have been initialised.
                        this.initialisedTime = System.currentTimeMillis();
                    }
                }
                if (_logger.isLoggable(Level.FINEST)) {
                    LogHelper.log(_logger, Level.FINEST, CLASS_NAME, "processMessage",
                            "this:{0} initialisedTime:{1} lastUsedTime:{2} connectionFactory:{3} " +
                            "connectionName:{4} connection:{5} session:{6} consumer:{7}",
                            new Object[] {this, initialisedTime, lastUsedTime, connectionFactory,
                                          connectionName, connection, session, consumer});
                }

                this.startedClock = System.currentTimeMillis();

                // Process one message, if the JMS resources were initialised.
                if (this.initialisedTime != 0) {
                    success = readAndProcessOneMessage();
                    // lastUsedTime is set only after a read attempt. expireIfIdle measures
                    // idleness from this value.
                    this.lastUsedTime = System.currentTimeMillis();
                }

            } catch (RuntimeException e) {
                LogHelper.log(_logger, Level.SEVERE, CLASS_NAME, "processMessage",
                        "CWPZA5401", new Object[]{e}, e);

            } catch (ConnectionException e) {
                LogHelper.log(_logger, Level.SEVERE, CLASS_NAME, "processMessage",
                        "CWPZA5401", new Object[]{e}, e);

            } catch (JMSException e) {
                LogHelper.log(_logger, Level.SEVERE, CLASS_NAME, "processMessage",
                        "CWPZA5402", new Object[]{e}, e);
                AbstractTransport.logLinkedException(Level.SEVERE, CLASS_NAME, "processMessages", e);

            } finally {
                // Don't reuse the resources, following failure or if
                // reuse is disabled.
                if (!success  ||  this.isResourceCachingDisabled) {
                    releaseResources(!success);
                }

                // Generate a performance logging record.
                this.endClock = System.currentTimeMillis();
                if (_logger.isLoggable(Level.FINE)) {
                    LogHelper.log(_logger, Level.FINE, CLASS_NAME, "processMessage",
                            "STATS {0} kicker={1} queue={2} clock,start,receive,process,finish,total='{'{3,number,#},{4,number,#},{5,number,#},{6,number,#},{7,number,#},{8,number,#}'}'",
                            new Object[]{this, this.kickerName, this.queueName,
                            this.startClock, (this.startedClock-startClock), (this.receivedMessageClock-this.startedClock),
                            (this.processedMessageClock-this.receivedMessageClock), (this.endClock-this.processedMessageClock), (this.endClock-startClock)});
                }
            }
            if (_logger.isLoggable(Level.FINER)) {
                LogHelper.log(_logger, Level.FINER, CLASS_NAME, "processMessage",
                        "EXIT: this:{0} success:{1}", new Object[]{this, success});
            }
            return success;
        }


        /**
         * Read one message from the queue, and process it.
         * <br>&nbsp;<br>
         * Once this method has been entered, the transaction has started,
         * but not yet committed.
         *
         * @return if all went well, then true is returned.
         */
        private boolean readAndProcessOneMessage() {
            if (_logger.isLoggable(Level.FINER)) {
                LogHelper.log(_logger, Level.FINER, CLASS_NAME, "readAndProcessOneMessage",
                        "ENTRY: this:{0}", new Object[] {this});
            }

            boolean success = false;
            try {
                // Receive one message. The transaction can be rolled back if
                // the receive fails.
                Message message = this.consumer.receive(RECEIVE_TIMEOUT);
                this.receivedMessageClock = System.currentTimeMillis();

                // A null message means the receive timed out with the queue empty.
                if (message != null) {
                    // Fire the messaging event. If the event works, then it is safe to
                    // commit.
                    success = fireMessageEvent(message);

                } else {
                    // Do a commit when nothing is received, to keep the transaction
                    // open costs something.
                    success = true;
                }
            } catch (JMSException e) {
                LogHelper.log(_logger, Level.SEVERE, CLASS_NAME, "readAndProcessOneMessage",
                        "CWPZA5400", new Object[]{e}, e);
                AbstractTransport.logLinkedException(Level.SEVERE, CLASS_NAME, "readAndProcessOneMessage", e);

            } finally {
                this.processedMessageClock = System.currentTimeMillis();

                // If success is still false, then an error has occurred. The
                // transaction therefore needs to be rolled back.
                if (success) {
                    try {
                        this.session.commit();
                    } catch (JMSException e) {
                        LogHelper.log(_logger, Level.SEVERE, CLASS_NAME, "readAndProcessOneMessage",
                                "CWPZA5406", new Object[]{e}, e);
                        AbstractTransport.logLinkedException(Level.SEVERE, CLASS_NAME, "readAndProcessOneMessage", e);
                    }

                } else {
                    try {
                        this.session.rollback();
                    } catch (JMSException e) {
                        LogHelper.log(_logger, Level.SEVERE, CLASS_NAME, "readAndProcessOneMessage",
                                "CWPZA5407", new Object[]{e}, e);
                        AbstractTransport.logLinkedException(Level.SEVERE, CLASS_NAME, "readAndProcessOneMessage", e);
                    }
                }
            }

            if (_logger.isLoggable(Level.FINER)) {
                LogHelper.log(_logger, Level.FINER, CLASS_NAME, "readAndProcessOneMessage",
                        "EXIT: this:{0} success{1}", new Object[] {this, success});
            }
            return success;
        }


        /**
         * Pass the message through as an event.
         *
         * @param message     The message to be processed.
         *
         * @return true if the method worked, and false if there was an
                   application error indicating that the input messages
                   should be rolled back. If successful, the message will
                   be committed after the logic.
         */
        private boolean fireMessageEvent(Message message) throws JMSException {
            if (_logger.isLoggable(Level.FINER)) {
                LogHelper.log(_logger, Level.FINER, CLASS_NAME, "fireMessageEvent",
                        "ENTRY: this:{0} message:{1}", new Object[] {this, message});
            }

            boolean success;

         // Save the JMS Session so that a handler can commit the
            // transaction itself, if it wants to.
            GlobalContext.zdelete("/request/connection/messaging", true);
            GlobalContext.zput("/request/connection/messaging/connectionConfig", this.connectionName);
            // The handler gets the same transacted session that receive used, so a commit it makes
            // covers this message.
            GlobalContext.zput("/request/connection/messaging/session", this.session);

         // Store some information about the current message in the
            // variables tree for the handler to use.
            GlobalContext.zdelete("/request/messaging", true);
            GlobalContext.zput("/request/messaging/kicker", this.kickerName);
            GlobalContext.zput("/request/messaging/queue", this.queueName);
            GlobalContext.zput("/request/messaging/message", message);

            // Copy the headers into the variables tree.
           Enumeration<String> props = (Enumeration<String>)message.getPropertyNames();
            while (props.hasMoreElements()) {
                String name = props.nextElement();
                String key = "/request/messaging/headers/" + name;
                GlobalContext.zput(key, message.getObjectProperty(name));
            }

            // Fire the message event.
            try {
                // The capacity is 1 because the only entry is the queue name, which lets the event
                // be routed per queue.
                Map<String,Object> eventData = new HashMap<String,Object>(1);
                eventData.put(QUEUE, queueName);
                EventEngine.fire(MESSAGE_EVENT,
                        eventData,
                        OneDispatcher.INSTANCE);
                // success is set only after fire returns normally. Other exceptions from the
                // handler propagate out and lead to a rollback and a closed connection.
                success = true;
            } catch (FileNotFoundException e) {
                // No logic configured to handle receiving messages on this queue.
                // Log this at SEVERE level; the transaction is rolled back.
                LogHelper.log(_logger, Level.SEVERE, CLASS_NAME, "readAndProcessOneMessage",
                        "CWPZA5412", new Object[]{MESSAGE_EVENT, queueName});
                // Returning false makes readAndProcessOneMessage roll back, so the message stays
                // on the queue.
                success = false;

            } catch (NoSuchMethodException e) {
                LogHelper.log(_logger, Level.SEVERE, CLASS_NAME,
                        "readAndProcessOneMessage", "CWPZA5409",
                        new Object[]{e}, e);
                success = false;
            }

            if (_logger.isLoggable(Level.FINER)) {
                LogHelper.log(_logger, Level.FINER, CLASS_NAME, "fireMessageEvent",
                        "EXIT: this:{0} success:{1}", new Object[] {this, success});
            }
            return success;
        }

        /**
         * If the resources have not been used recently, then they are cleared
         * up.
         */
        protected synchronized void expireIfIdle() {
            if (_logger.isLoggable(Level.FINER)) {
                LogHelper.log(_logger, Level.FINER, CLASS_NAME, "expireIfIdle",
                        "ENTRY: this:{0} lastUsedTime:{1}", new Object[]{this, lastUsedTime});
            }

            // A lastUsedTime of zero means the resources were never used or have already been
            // released, so there is nothing to expire.
            if (this.lastUsedTime != 0) {
                long idleTime = System.currentTimeMillis() - this.lastUsedTime;
                // For example, a lastUsedTime of 1000 and a current time of 11000 give an idle
                // time of 10000. That meets PROCESSOR_TIMEOUT, which is 10000 ms, so the resources
                // are released. The connection goes back to the pool, and the next message
                // rebuilds the resources.
                if (idleTime >= PROCESSOR_TIMEOUT) {
                    // Release the resources without closing the connection.
                    releaseResources(false);
                }
            }

            if (_logger.isLoggable(Level.FINER)) {
                LogHelper.log(_logger, Level.FINER, CLASS_NAME, "expireIfIdle",
                        "EXIT: this:{0} lastUsedTime:{1}", new Object[]{this, lastUsedTime});
            }
        }

        /**
         * Turns off the JMS resource caching and releases the JMS Connection,
         * Session and Consumer objects.
         * <br>&nbsp;<br>
         * This is intended for the case where the server is shutting down.
         */
        protected synchronized void disableResourceCachingAndReleaseResources() {
            if (_logger.isLoggable(Level.FINER)) {
                LogHelper.log(_logger, Level.FINER, CLASS_NAME, "disableResourceCachingAndReleaseResources",
                        "ENTRY: this:{0}}", new Object[]{this});
            }

            // Once resource caching has been disabled, the resources will be
            // closed when no longer used.
            this.isResourceCachingDisabled = true;

            // Release resources (and shutdown the connection).
            releaseResources(true);

            if (_logger.isLoggable(Level.FINER)) {
                LogHelper.log(_logger, Level.FINER, CLASS_NAME, "disableResourceCachingAndReleaseResources",
                        "EXIT: this:{0}}", new Object[]{this});
            }
        }

        /**
         * Release the JMS Connection, Session and Consumer objects.
         *
         * @param closeConnection  If true, then the JMS Connection is closed.
         */
        protected void releaseResources(final boolean closeConnection) {
            if (_logger.isLoggable(Level.FINER)) {
                LogHelper.log(_logger, Level.FINER, CLASS_NAME, "releaseResources",
                        "ENTRY: this:{0} closeConnection:{1}", new Object[]{this, closeConnection});
            }

            // Mark that the resources have been closed.
            this.initialisedTime = 0L;
            this.lastUsedTime = 0L;

            try {
                if (this.consumer != null) {
                    this.consumer.close();
                }
            } catch (JMSException e) {
                LogHelper.log(_logger, Level.SEVERE, CLASS_NAME, "releaseResources",
                        "CWPZA5402", new Object[]{e}, e);
                AbstractTransport.logLinkedException(Level.SEVERE, CLASS_NAME, "releaseResources", e);

            } finally {
                // Each field is nulled in its own finally, so a failing close on one object does
                // not stop the later objects from being closed.
                this.consumer = null;

                try {
                    if (this.session != null) {
                        this.session.close();
                    }
                } catch (JMSException e) {
                    LogHelper.log(_logger, Level.WARNING, CLASS_NAME, "releaseResources",
                            "CWPZA5403", new Object[]{e}, e);
                    AbstractTransport.logLinkedException(Level.WARNING, CLASS_NAME, "releaseResources", e);

                } finally {
                    this.session = null;

                    try {
                        if (this.connection != null) {
                            // Unless closing is requested, the JMS Connection
                            // is left open and returned to the pool. Otherwise,
                            // it is closed.
                            if (!closeConnection  &&  this.connectionFactory != null) {
                                this.connectionFactory.returnConnection(this.connection);
                            } else {
                                this.connection.close();
                            }
                        }
                    } catch (JMSException e) {
                        LogHelper.log(_logger, Level.WARNING, CLASS_NAME, "releaseResources",
                                "CWPZA5404", new Object[]{e}, e);
                        AbstractTransport.logLinkedException(Level.WARNING, CLASS_NAME, "releaseResources", e);

                    } finally {
                        this.connection = null;
                        // Clearing the factory makes the next initialisation fetch the connection
                        // configuration again.
                        this.connectionFactory = null;
                    }
                }
            }

            if (_logger.isLoggable(Level.FINER)) {
                LogHelper.log(_logger, Level.FINER, CLASS_NAME, "releaseResources",
                        "EXIT: this:{0}", new Object[]{this});
            }
        }

        @Override
        protected void finalize() {
            // This closes the connection as well, so a processor that is collected without being
            // released does not leave its connection pooled.
            releaseResources(true);
        }
    }
}
