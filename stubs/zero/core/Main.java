/*
 * Stand-in for the host runtime: a console program that starts an ActiveMQ broker in this
 * process, registers the message handler for the queues named on the command line, and calls
 * the receiver's handlers for the commands read from standard input, one a line:
 *   send QUEUE TEXT [CONTENT-TYPE] | post PARAMS | timer | stop
 */
package zero.core;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;

import zero.core.context.GlobalContext;
import zero.core.events.EventEngine;
import zero.messaging.connection.config.MessagingConfigManager;
import zero.messaging.receiver.QueueReceiver;
import zero.messaging.receiver.flow.ReceiveMessageActivityHandler;

public class Main {
    /** The broker started by start(); create=false, so it outlives the connections to it. */
    public static final String BROKER_URL = "vm://embedded?create=false";

    private static final QueueReceiver receiver = new QueueReceiver();

    public static void main(String[] args) throws Exception {
        BrokerService broker = start(args);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null && !line.equals("stop"); ) {
            String[] words = line.split(" ", 4);
            switch (words[0]) {
                case "send" -> send(words[1], words[2], words.length > 3 ? words[3] : null);
                case "post" -> System.out.println(post(words.length > 1 ? words[1] : ""));
                case "timer" -> receiver.onTimer();
                default -> System.err.println("unknown command: " + line);
            }
        }
        receiver.onStop();
        ShutdownCounter.waitForShutdowns();
        broker.stop();
    }

    /** Starts the broker, points the home broker config at it and registers the message handler for the queues. */
    public static BrokerService start(String... queues) throws Exception {
        BrokerService broker = new BrokerService();
        broker.setBrokerName("embedded");
        broker.setPersistent(false);
        broker.setUseJmx(false);
        broker.start();
        GlobalContext.zput(MessagingConfigManager.HOME_BROKER + "url", BROKER_URL);
        GlobalContext.zput(MessagingConfigManager.HOME_BROKER + "name", "homeBroker");
        for (String queue : queues) {
            GlobalContext.zput(EventEngine.HANDLERS + "message/" + queue, MessageHandler.class.getName());
        }
        return broker;
    }

    /** Puts a text message on the queue, as the application that sends would. */
    public static void send(String queue, String text, String contentType) throws JMSException {
        try (Connection connection = new ActiveMQConnectionFactory(BROKER_URL).createConnection()) {
            Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
            TextMessage message = session.createTextMessage(text);
            if (contentType != null) {
                message.setStringProperty("contentType", contentType);
            }
            session.createProducer(session.createQueue(queue)).send(message);
        }
    }

    /** Posts to the receiver with the parameters of a query string, and returns the status. */
    public static Object post(String params) {
        GlobalContext.zdelete("/request", true);
        for (String param : params.split("&")) {
            String[] pair = param.split("=", 2);
            if (pair.length == 2) {
                GlobalContext.zput("/request/params/" + pair[0], pair[1]);
            }
        }
        receiver.onPOST();
        return GlobalContext.zget("/request/status");
    }

    /** Stands for the application's logic: runs the receive-message step and prints its result. */
    public static class MessageHandler {
        public void onMessage() {
            new ReceiveMessageActivityHandler().onReceiveMessageActivity();
            System.out.println(GlobalContext.zget("/event/queue") + ": " + GlobalContext.zget("/event/result")
                    + " (" + GlobalContext.zget("/event/resultContentType") + ")");
        }
    }
}
