/*
 * Drives the receiver through Main as the host runtime would: each test puts text messages on its
 * own queue of the embedded broker, names Recorder as that queue's message handler, posts the
 * queueName, kickerName and appName parameters, then checks the returned status and what Recorder
 * saw. Recorder's static lists and flags are shared by the test thread and any thread that posts,
 * and reset clears them before each test. The stop test is ordered last because it calls onStop,
 * while the others keep the default order, which runs before it.
 */
package zero.messaging.receiver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;

import javax.jms.Session;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.MethodOrderer.OrderAnnotation;

import zero.core.Main;
import zero.core.ShutdownCounter;
import zero.core.context.GlobalContext;
import zero.core.events.EventEngine;
import zero.messaging.receiver.flow.ReceiveMessageActivityHandler;

/** Runs the receiver as the start joins it: the embedded broker, its config and a registered handler. */
@Timeout(60)
@TestMethodOrder(OrderAnnotation.class)
class QueueReceiverTest {
    /**
     * A string here gives status 500 and a map with "user" and "password" gives 200, as the
     * refusal test shows.
     */
    private static final String CREDENTIALS = "/config/messaging/client/receiverCredentials";

    /** The application's logic in these tests: records each message's result and session; can fail or hold. */
    public static class Recorder {
        /**
         * Static because EventEngine builds a new Recorder for each message; copy-on-write because
         * a post may run on another thread.
         */
        static final List<Object> results = new CopyOnWriteArrayList<>();
        static final List<Object> sessions = new CopyOnWriteArrayList<>();
        static volatile boolean failing;
        /**
         * When holding is set, release must be set too, or the await throws a
         * NullPointerException.
         */
        static volatile CountDownLatch holding, release;

        /**
         * Records before it holds or fails, so a message that is rolled back still shows in
         * results, as in ["kept", "kept"].
         */
        public void onMessage() throws InterruptedException {
            new ReceiveMessageActivityHandler().onReceiveMessageActivity();
            results.add(GlobalContext.zget("/event/result"));
            // Kept so that the tests can compare session identity across posts.
            sessions.add(GlobalContext.zget("/request/connection/messaging/session"));
            // Tells the waiting test that the message is held, then blocks the post until the test
            // counts release down.
            if (holding != null) {
                holding.countDown();
                release.await();
            }
            if (failing) {
                throw new IllegalStateException("the handler failed");
            }
        }
    }

    @BeforeAll
    static void start() throws Exception {
        Main.start();
    }

    @BeforeEach
    void reset() {
        Recorder.results.clear();
        Recorder.sessions.clear();
        Recorder.failing = false;
        // A null holding turns the hold off, so release needs no reset.
        Recorder.holding = null;
    }

    /**
     * For example, "receive" puts Recorder at /config/handlers/message/receive, where EventEngine
     * looks for the message event on that queue.
     */
    private static void handle(String queue) {
        GlobalContext.zput(EventEngine.HANDLERS + "message/" + queue, Recorder.class.getName());
    }

    private static Object post(String queue) {
        return Main.post("queueName=" + queue + "&kickerName=k1&appName=a1");
    }

    @Test
    void receivesOneMessageAndCommitsIt() throws Exception {
        handle("receive");
        Main.send("receive", "hello", null);
        assertEquals(200, post("receive"));
        assertEquals(List.of("hello"), Recorder.results);

        // The queue is now empty, yet the post still returns 200, and results stay unchanged, so
        // the first message was not redelivered.
        assertEquals(200, post("receive"));
        assertEquals(List.of("hello"), Recorder.results);
    }

    @Test
    void resultIsTheTextWithItsContentType() throws Exception {
        handle("activity");
        Main.send("activity", "<a/>", "text/xml");
        Main.send("activity", "plain", null);

        // /event belongs to this thread and is cleared at each fire, so after each post it holds
        // that post's message only.
        post("activity");
        assertEquals("<a/>", GlobalContext.zget("/event/result"));
        assertEquals("text/xml", GlobalContext.zget("/event/resultContentType"));
        post("activity");
        assertEquals("plain", GlobalContext.zget("/event/result"));
        assertEquals("text/plain; charset=\"UTF-8\"", GlobalContext.zget("/event/resultContentType"));
    }

    @Test
    void rollsBackWhenNoHandlerOrAFailingHandlerTakesTheMessage() throws Exception {
        // With no handler registered the post fails and the message stays on the queue.
        Main.send("rollback", "kept", null);
        assertEquals(500, post("rollback"));

        handle("rollback");
        Recorder.failing = true;
        assertEquals(500, post("rollback"));
        Recorder.failing = false;
        assertEquals(200, post("rollback"));
        assertEquals(List.of("kept", "kept"), Recorder.results);
    }

    @Test
    void refusesPostsWithoutTheirParametersOrWithBadCredentials() throws Exception {
        // Without queueName, then without kickerName.
        assertEquals(500, Main.post("kickerName=k1&appName=a1"));
        assertEquals(500, Main.post("queueName=refused&appName=a1"));

        handle("refused");
        Main.send("refused", "m", null);
        try {
            GlobalContext.zput(CREDENTIALS, "user:password");
            assertEquals(500, post("refused"));
            GlobalContext.zput(CREDENTIALS, Map.of("user", "u", "password", "p"));
            assertEquals(200, post("refused"));
        } finally {
            // Removed even on failure, so later tests connect with the factory's defaults.
            GlobalContext.zdelete(CREDENTIALS, true);
        }
        assertEquals(List.of("m"), Recorder.results);
    }

    @Test
    void refusesASecondPostWhileTheFirstHoldsItsMessage() throws Exception {
        handle("busy");
        Main.send("busy", "held", null);
        Recorder.holding = new CountDownLatch(1);
        Recorder.release = new CountDownLatch(1);
        // Runs on its own thread, whose /request and /event values are separate from this
        // thread's.
        FutureTask<Object> first = new FutureTask<>(() -> post("busy"));
        new Thread(first).start();

        Recorder.holding.await();
        assertEquals(500, post("busy"));
        Recorder.release.countDown();
        assertEquals(200, first.get());
    }

    @Test
    void timerReleasesIdleResources() throws Exception {
        handle("timer");
        for (String text : new String[]{"1", "2", "3"}) {
            Main.send("timer", text, null);
        }
        post("timer");
        post("timer");
        assertSame(Recorder.sessions.get(0), Recorder.sessions.get(1));

        // Waits out the idle limit so that onTimer releases the cached session, and the next post
        // gets a new one.
        Thread.sleep(QueueReceiver.PROCESSOR_TIMEOUT);
        new QueueReceiver().onTimer();
        assertEquals(200, post("timer"));
        assertEquals(List.of("1", "2", "3"), Recorder.results);
        assertNotSame(Recorder.sessions.get(1), Recorder.sessions.get(2));
    }

    @Test
    @Order(Integer.MAX_VALUE)
    void stopClosesTheProcessorsAndLaterPostsCacheNothing() throws Exception {
        handle("stop");
        for (String text : new String[]{"1", "2", "3"}) {
            Main.send("stop", text, null);
        }
        post("stop");
        new QueueReceiver().onStop();
        // Waits until every shutdown started by onStop has finished, so the first session is
        // closed before it is checked.
        ShutdownCounter.waitForShutdowns();
        Session closed = (Session) Recorder.sessions.get(0);
        assertThrows(javax.jms.IllegalStateException.class, closed::getTransacted);

        assertEquals(200, post("stop"));
        assertEquals(200, post("stop"));
        assertEquals(List.of("1", "2", "3"), Recorder.results);
        // Two posts after the stop used different sessions, so none was cached.
        assertNotSame(Recorder.sessions.get(1), Recorder.sessions.get(2));
    }
}
