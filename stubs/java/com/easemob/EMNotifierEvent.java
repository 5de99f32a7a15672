// Stand-in for the Easemob chat SDK's EMNotifierEvent: the event handed to EMEventListeners.
package com.easemob;

public class EMNotifierEvent {

    public enum Event {
        EventNewMessage
    }

    private final Event event;
    private final Object data;

    public EMNotifierEvent(Event event, Object data) {
        this.event = event;
        this.data = data;
    }

    public Event getEvent() {
        return event;
    }

    /** For EventNewMessage: the EMMessage. */
    public Object getData() {
        return data;
    }
}
