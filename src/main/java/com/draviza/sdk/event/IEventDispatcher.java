package com.draviza.sdk.event;

/**
 * Delivers one published event to its handler; false when the handler could not take it.
 */
public interface IEventDispatcher {
    boolean dispatch(Object... outputs);
}
