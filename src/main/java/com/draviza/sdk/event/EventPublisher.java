/*
 * Singleton that broadcasts an event ID and its outputs to every live registered receiver. It
 * scans a receiver's handlers on the first delivery to that receiver.
 */
package com.draviza.sdk.event;

public class EventPublisher implements IEventPublisher {

    public static EventPublisher instance() {
        return InternalEventPublisher.eventPublisher;
    }

    /**
     * The holder class defers creating the instance until instance() is first called, and class
     * initialization makes that creation happen once.
     */
    private static class InternalEventPublisher {
        private static EventPublisher eventPublisher = new EventPublisher();
    }

    private BaseReceiver.Visitor<BaseReceiver> mVisitor =
            new BaseReceiver.Visitor<BaseReceiver>() {
                @Override
                public void visit(BaseReceiver target, int eventID, Object... outputs) {
                    if (!target.hasScanned()) {
                        target.scanSubscriber(target);
                    }
                    // Receivers without a handler for this ID are skipped silently.
                    target.handle(eventID, outputs);
                }
            };

    @Override
    public void publish(int eventID, Object... outputs) {
        BaseReceiver.accept(mVisitor, eventID, outputs);
    }
}
