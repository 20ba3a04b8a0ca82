/*
 * Exposes one process-wide Guava EventBus through static methods. post delivers events on the
 * caller's thread. postToUiThread wraps the event in a main-looper Message, and the handler
 * callback re-posts it there. notifyChange batches change notifications: objects reported on the
 * UI thread go into a set, and a single queued runnable later posts each distinct object once. The
 * flag and the set are only touched on the UI thread.
 */
package com.raltatro.athome.center.event;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.common.eventbus.EventBus;

import java.util.HashSet;
import java.util.Set;

/**
 * Global application event class to handle events globally.
 * We are using Google Guava EventBus for global Event routing.
 */
public class GlobalEventBus {
    protected final static EventBus BUS = new EventBus();

    private static final Handler UI_HANDLER = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Every message sent to this handler must carry an Event in obj, or the cast throws.
            post((Event) msg.obj);
            return true;
        }
    });

    private static final Thread UI_THREAD = Looper.getMainLooper().getThread();

    private GlobalEventBus() {
    }

    public static void register(Object object) {
        BUS.register(object);
    }

    public static void unregister(Object object) {
        BUS.unregister(object);
    }

    public static void post(Event event) {
        BUS.post(event);
    }

    public static void postToUiThread(Event event) {
        UI_HANDLER.obtainMessage(0, event).sendToTarget();
    }

    protected static final Set<Object> sChangedObjectsSet = new HashSet<>();

    protected static boolean sNotified = false;

    private static final Runnable sSetPoster = new Runnable() {
        @Override
        public void run() {
            // The flag is cleared first, so a subscriber calling notifyChange during delivery
            // queues a new batch.
            sNotified = false;
            // The set is copied and cleared before posting. Objects added during delivery
            // therefore belong to the next batch, and iteration never runs over a changing set.
            Object[] array = sChangedObjectsSet.toArray();
            sChangedObjectsSet.clear();
            for (Object object : array)
                BUS.post(object);
        }
    };

    public static void notifyChange(SelfEventObject object) {
        if (Thread.currentThread() != UI_THREAD)
            throw new IllegalStateException("Must not be called outside of UI THREAD!");

        if (!sNotified) {
            sNotified = true;
            UI_HANDLER.post(sSetPoster);
        }
        // The set removes duplicates. Three notifyChange calls with the same object before the
        // runnable runs post that object once.
        sChangedObjectsSet.add(object);
    }
}
