/*
 * Process-wide static front for one EventDispatcher created when the class loads. Each of the
 * three methods forwards its arguments unchanged, so every caller shares a single listener
 * registry.
 */
package com.alvolor.sharedlibs.event;

import androidx.annotation.NonNull;

public final class EagerEventDispatcher {
    private static EventDispatcher DISPATCHER = new EventDispatcher();

    public static <E extends Event> void addListener(@NonNull int eventId, @NonNull EventListener<E> listener) {
        DISPATCHER.addListener(eventId, listener);
    }

    public static <E extends Event> void removeListener(@NonNull int eventId, @NonNull EventListener listener) {
        DISPATCHER.removeListener(eventId, listener);
    }

    public static <E extends Event> void dispatch(@NonNull E event) {
        DISPATCHER.dispatch(event);
    }
}
