// Stand-in for coolcatcore's Event: a list of listeners, fired by the host through invoker().
package net.lannetra.coolcatcore.api.event.v2;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

/**
 * Listeners register with {@link #register}; the host fires the event by calling the
 * listener interface on {@link #invoker()}, which passes the call on to every listener in
 * the order they registered (or, for events with a result, as the event says).
 */
public final class Event<T> {
    private final List<T> listeners = new CopyOnWriteArrayList<>();
    private final T invoker;

    /** {@code combine} makes one listener out of the current listeners, read at call time. */
    public Event(Function<List<T>, T> combine) {
        this.invoker = combine.apply(listeners);
    }

    public void register(T listener) {
        listeners.add(listener);
    }

    /** Calls every listener; for the host. */
    public T invoker() {
        return invoker;
    }

    /** The listeners, in registration order; for the host. */
    public List<T> listeners() {
        return List.copyOf(listeners);
    }
}
