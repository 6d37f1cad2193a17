/*
 * Stand-in for the host runtime's event engine, which no registry serves. The handler of an
 * event for a queue is the class named at /config/handlers/EVENT/QUEUE; fire calls its public
 * on<Event>() method on a new instance.
 */
package zero.core.events;

import java.io.FileNotFoundException;
import java.lang.reflect.InvocationTargetException;
import java.util.Map;

import zero.core.context.GlobalContext;
import zero.core.events.dispatcher.OneDispatcher;

public class EventEngine {
    /** Config of the handlers: the class name at HANDLERS + EVENT/QUEUE. */
    public static final String HANDLERS = "/config/handlers/";

    public static void fire(String event, Map<String, Object> data, OneDispatcher dispatcher)
            throws FileNotFoundException, NoSuchMethodException {
        GlobalContext.zdelete("/event", true);
        data.forEach((name, value) -> GlobalContext.zput("/event/" + name, value));

        String handler = GlobalContext.zget(HANDLERS + event + "/" + data.get("queue"));
        if (handler == null) {
            throw new FileNotFoundException("No handler is registered for the " + event + " event on " + data.get("queue"));
        }
        String method = "on" + Character.toUpperCase(event.charAt(0)) + event.substring(1);
        try {
            Class<?> type = Class.forName(handler);
            type.getMethod(method).invoke(type.getConstructor().newInstance());
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new RuntimeException(e.getCause());
        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }
}
