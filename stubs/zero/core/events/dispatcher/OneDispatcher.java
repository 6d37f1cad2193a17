/*
 * Stand-in for the host runtime's dispatcher that hands an event to one handler, which no
 * registry serves. EventEngine does the dispatching.
 */
package zero.core.events.dispatcher;

public class OneDispatcher {
    public static final OneDispatcher INSTANCE = new OneDispatcher();
}
