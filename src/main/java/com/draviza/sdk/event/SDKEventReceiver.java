/*
 * Receiver whose handle is final, so subclasses cannot change how an event ID is looked up.
 */
package com.draviza.sdk.event;

public class SDKEventReceiver extends BaseReceiver {

    @Override
    protected final boolean handle(int eventID, Object... outputs) {
        return super.handle(eventID, outputs);
    }
}
