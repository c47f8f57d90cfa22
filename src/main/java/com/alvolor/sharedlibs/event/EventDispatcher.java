/*
 * Routes each event to the listeners registered under that event's id.
 */
package com.alvolor.sharedlibs.event;

import androidx.annotation.NonNull;

import java.util.concurrent.CopyOnWriteArrayList;

public class EventDispatcher {
    @NonNull
    private EventListenerList mListeners = new EventListenerList();

    public <E extends Event> void addListener(@NonNull int eventId, @NonNull EventListener<E> listener) {
        mListeners.put(eventId, listener);
    }

    public <E extends Event> void removeListener(@NonNull int eventId, @NonNull EventListener<E> listener) {
        mListeners.remove(eventId, listener);
    }

    public <E extends Event> void dispatch(@NonNull E event) {
        // Listeners are looked up by event.getId(), and an id with no list returns without calling
        // anything. Each listener is called in turn on the calling thread. Iterating a
        // CopyOnWriteArrayList walks a snapshot, so a listener removed during dispatch still gets
        // this event.
        CopyOnWriteArrayList<EventListener> list = mListeners.get(event.getId());
        if (list == null) { return; }
        for (EventListener listener : list) {
            listener.onEvent(event);
        }
    }

    public void dispose() {
        mListeners.clear();
    }
}
