// Stand-in for the Telink Bluetooth mesh SDK's EventListener: receives the events it is registered for.
package com.telink.util;

public interface EventListener<T> {

    void performed(Event<T> event);
}
