/*
 * Stand-in for the host runtime's global context, which no registry serves: a tree of values
 * named by paths. Values under /request and /event belong to the current thread; all other
 * values (/config, /app) are shared by every thread.
 */
package zero.core.context;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.TextMessage;

public class GlobalContext {
    private static final Map<String, Object> shared = new ConcurrentHashMap<>();
    private static final ThreadLocal<Map<String, Object>> perThread = ThreadLocal.withInitial(HashMap::new);

    private static Map<String, Object> zone(String path) {
        return path.startsWith("/request") || path.startsWith("/event") ? perThread.get() : shared;
    }

    /** The value at path, or null. "path#key" reads a Map's entry, or a JMS message's body as "#contents". */
    @SuppressWarnings("unchecked")
    public static <T> T zget(String path) {
        int hash = path.indexOf('#');
        Object value = zone(path).get(hash < 0 ? path : path.substring(0, hash));
        if (hash < 0 || value == null) {
            return (T) value;
        }
        String key = path.substring(hash + 1);
        if (value instanceof Map) {
            return (T) ((Map<?, ?>) value).get(key);
        }
        if (!key.equals("contents")) {
            return null;
        }
        try {
            if (value instanceof TextMessage) {
                return (T) ((TextMessage) value).getText();
            }
            if (value instanceof BytesMessage) {
                BytesMessage message = (BytesMessage) value;
                byte[] body = new byte[(int) message.getBodyLength()];
                message.reset();
                message.readBytes(body);
                return (T) body;
            }
        } catch (JMSException e) {
            throw new RuntimeException(e);
        }
        return null;
    }

    public static <T> T zget(String path, T defaultValue) {
        T value = zget(path);
        return value == null ? defaultValue : value;
    }

    public static void zput(String path, Object value) {
        zone(path).put(path, value);
    }

    /** Removes the value at path and, when withChildren is true, every value under it. */
    public static void zdelete(String path, boolean withChildren) {
        Map<String, Object> zone = zone(path);
        zone.remove(path);
        if (withChildren) {
            zone.keySet().removeIf(key -> key.startsWith(path + "/"));
        }
    }
}
