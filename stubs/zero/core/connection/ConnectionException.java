/*
 * Stand-in for the host runtime's connection exception, which no registry serves.
 */
package zero.core.connection;

public class ConnectionException extends Exception {
    public ConnectionException(String message) {
        super(message);
    }
}
