/*
 * Sends an event id with its values to the subscribed handlers.
 */
package com.draviza.sdk.event;

public interface IEventPublisher {
    void publish(int eventID, Object... outputs);
}
