// Stand-in for the Telink Bluetooth mesh SDK's Event: an event named by its type.
package com.telink.util;

public class Event<T> {

    protected final T type;

    public Event(T type) {
        this.type = type;
    }

    public T getType() {
        return type;
    }
}
