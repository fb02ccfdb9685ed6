/*
 * Keeps a shared registry of live receivers and routes integer event IDs to their annotated
 * handler methods. Each receiver adds a weak reference to itself at the front of a shared list
 * when constructed. It leaves the list through detach, or once it has been garbage collected and a
 * later accept call prunes it. scanSubscriber binds each Subscribe-annotated method in the
 * subclass chain to its event ID through a dispatcher, and handle looks the ID up in that map.
 * accept walks the list and hands each live receiver to a visitor.
 */
package com.draviza.sdk.event;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class BaseReceiver {

    interface Visitor<T> {
        void visit (T target, int eventID, Object... outputs);
    }

    /**
     * Copy-on-write lets accept iterate over a snapshot while receivers are added or detached
     * during dispatch, and add(0, ...) puts the newest receiver first.
     */
    static CopyOnWriteArrayList<WeakReference<BaseReceiver>>
            mContainer = new CopyOnWriteArrayList<>();

    /**
     * The one reference is kept so detach removes exactly the entry the constructor added, since
     * WeakReference compares by identity.
     */
    private WeakReference<BaseReceiver> mThisWeakRef = new WeakReference<>(this);
    protected Map<Integer, IEventDispatcher> mEvents = new ConcurrentHashMap<>();

    public BaseReceiver(){ mContainer.add(0, mThisWeakRef);}

    public void detach(){ mContainer.remove(mThisWeakRef);}

    /**
     * The first annotated method found for an ID wins and later ones are skipped, so subclass
     * methods take precedence over superclass methods for the same ID.
     */
    void scanSubscriber(BaseReceiver subscriber) {
        List<Method> methods = searchDeclaredMethods(this.getClass());
        if (methods.isEmpty()) {
            mScanned = true;
            return;
        }
        for (final Method method : methods) {
            final Subscribe subscribe = method.getAnnotation(Subscribe.class);
            if (subscribe == null) continue;
            int[] eventIds = {subscribe.event()};
            IEventDispatcher dispatcher = new EventDispatcher(subscriber,method);
            for (int key : eventIds) {
                // confirm that one event only has one handler.
                if (mEvents.containsKey(key)) continue;
                mEvents.put(key, dispatcher);
            }
        }
        mScanned = true;
    }

    /**
     * cls must be BaseReceiver or one of its subclasses, because the loop only stops on reaching
     * BaseReceiver, whose own methods are excluded. All declared methods are returned, annotated
     * or not.
     */
    private static List searchDeclaredMethods(Class<?> cls) {
        List methods = null;
        for (; cls != BaseReceiver.class; cls = cls.getSuperclass()) {
            Method[] declaredMethods = cls.getDeclaredMethods();
            if (declaredMethods.length > 0) {
                if (methods == null) {
                    methods = new ArrayList(declaredMethods.length);
                }
                methods.addAll(Arrays.asList(declaredMethods));
            }
        }
        return methods == null ? Collections.emptyList() : methods;
    }

    boolean hasScanned() {
        return mScanned;
    }

    private boolean mScanned;

    /**
     * Returns true whenever a handler is mapped, even if its invocation fails, because the
     * dispatcher's result is ignored.
     */
    protected boolean handle(int eventID, Object... outputs){
        final IEventDispatcher dispatcher = mEvents.get(eventID);
        if (dispatcher == null) return false;
        dispatcher.dispatch(outputs);
        return true;
    }

    /**
     * Collected references are gathered during the walk and removed in one step afterward, so the
     * visitor is only ever given a non-null receiver.
     */
    static <T> void accept(Visitor<T> visitor, int eventID, Object... outputs) {
        List<WeakReference> needRemoves = null;
        for (WeakReference<BaseReceiver> weakReference : mContainer) {
            final BaseReceiver receiver = weakReference.get();

            if (null == receiver) {
                if (needRemoves == null) needRemoves = new ArrayList<>();
                needRemoves.add(weakReference);
                continue;
            }

            visitor.visit((T) receiver, eventID, outputs);
        }

        if (needRemoves != null) mContainer.removeAll(needRemoves);
    }
}
