/*
 * Wraps one reflected handler method and invokes it with an event's outputs. It holds the target
 * only weakly so that a handler does not keep its receiver alive.
 */
package com.draviza.sdk.event;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public class EventDispatcher implements IEventDispatcher {

    private boolean noParams;
    private boolean isStatic;
    private Method mMethod;
    private WeakReference<BaseReceiver> mReceiverRef;

    EventDispatcher(BaseReceiver target, Method method) {
        mReceiverRef = new WeakReference<>(target);
        mMethod = method;
        // Lets private and package-private handler methods be invoked.
        mMethod.setAccessible(true);
        isStatic = Modifier.isStatic(mMethod.getModifiers());
        noParams = mMethod.getParameterTypes().length == 0;
    }

    /**
     * outputs is passed as the argument array, so its count and types must match the method's
     * parameters, and no-parameter methods ignore it. Returns false if the target was collected or
     * the invocation throws.
     */
    public boolean dispatch(Object... outputs) {

        try {
            if (isStatic) {
                if(noParams) {
                    mMethod.invoke(null);
                } else {
                    mMethod.invoke(null, outputs);
                }
                return true;
            }

            if (mReceiverRef.get() == null) return false;

            if(noParams) {
                mMethod.invoke(mReceiverRef.get());
            } else {
                mMethod.invoke(mReceiverRef.get(), outputs);
            }
            return true;
        } catch (Exception ex) {
            return false;
        }
    }
}
