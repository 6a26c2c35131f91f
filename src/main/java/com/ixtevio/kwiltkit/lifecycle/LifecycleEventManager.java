/*
 * Keeps the process-wide registry of LifecycleListener objects through which Lifecycle broadcasts
 * events, along with shared flags and a weakly held host Activity. signalListeners calls every
 * listener's lifecycleEvent before any listener's lifecycleEventCompleted. The singleton registers
 * a listener of its own that clears the singleton on Finalize, so the next getInstance call builds
 * a fresh manager with default state. doBackgroundLogin requires Lifecycle.createInstance to have
 * run first.
 */
package com.ixtevio.kwiltkit.lifecycle;

import android.app.Activity;
import android.util.DisplayMetrics;

import com.ixtevio.kwiltkit.EventManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Properties;

public class LifecycleEventManager implements EventManager<LifecycleListener> {
    private static volatile LifecycleEventManager singleton;
    protected final ArrayList<LifecycleListener> listeners = new ArrayList<LifecycleListener>();
    /**
     * Held weakly so the host Activity can still be garbage collected; getHostMessenger returns
     * null before one is set or once it has been collected.
     */
    private WeakReference activityWeakReference;
    private boolean sharing;
    /**
     * Starts as false; getMessengerReturn unboxes it, so after setMessengerReturn(null) that
     * getter throws NullPointerException.
     */
    private Boolean messengerReturn = false;
    protected LifecycleEventManager() {

    }

    public boolean isSharing() {
        return sharing;
    }

    /**
     * Writes to the static singleton's field rather than to this object's, so it requires
     * singleton to be non-null; the same holds for setSharing and getMessengerReturn.
     */
    public void setMessengerReturn(Boolean bool) {
        singleton.messengerReturn = bool;
    }

    public void setSharing(boolean sharing) {

        singleton.sharing = sharing;
    }

    public void setHostMessenger(Activity messageActivity) {
        activityWeakReference = new WeakReference(messageActivity);
    }

    /**
     * Computes the diagonal in inches from pixels and dpi on each axis. For example, 1080x1920 at
     * 440 dpi gives 2.45 and 4.36 inches, a diagonal of about 5.0, so the method returns true; a
     * diagonal of 5.5 or more returns false.
     */
    public static boolean isSmallDevice(Activity activity) {
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        float yInches = dm.heightPixels / dm.ydpi;
        float xInches = dm.widthPixels / dm.xdpi;
        double diagonalInches = Math.sqrt(xInches * xInches + yInches * yInches);
        if (diagonalInches >= 5.5) {
            return false;
        } else {
            return true;
        }

    }

    public boolean getMessengerReturn() {
        return singleton.messengerReturn;
    }


    public Activity getHostMessenger() {
        return activityWeakReference == null ? null : (Activity) activityWeakReference.get();
    }

    @Override
    public void addListener(LifecycleListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    @Override
    public void removeListener(LifecycleListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    @Override
    public void clearListeners() {
        synchronized (listeners) {
            listeners.clear();
        }
    }

    /**
     * The list is copied under the lock and the listeners are called outside it, so a listener can
     * add or remove listeners mid-signal without a ConcurrentModificationException. Listeners
     * added during a call miss that event, and an exception from any listener stops the rest.
     */
    public void signalListeners(LifecycleEvent lifecycleEvent) {
        ArrayList listenersCopy;
        synchronized (listeners) {
            listenersCopy = new ArrayList(listeners);
        }
        for (int i = 0; i < listenersCopy.size(); i++) {
            LifecycleListener listener = (LifecycleListener) listenersCopy.get(i);
            listener.lifecycleEvent(lifecycleEvent);
        }
        for (int i = 0; i < listenersCopy.size(); i++) {
            LifecycleListener listener = (LifecycleListener) listenersCopy.get(i);
            listener.lifecycleEventCompleted(lifecycleEvent);
        }
    }

    /**
     * Does nothing for a null configuration. Otherwise it stores the configuration and then queues
     * Create, Start and Resume on Lifecycle's serial queue, where they run in that order and
     * signal listeners after each handler. If no Lifecycle exists, getInstance throws
     * IllegalStateException.
     */
    public void doBackgroundLogin(Properties configuration) {
        if (configuration != null) {
            Lifecycle.getInstance().setConfiguration(configuration);
            Lifecycle.getInstance().lifecycleEvent(LifecycleEvent.Create);
            Lifecycle.getInstance().lifecycleEvent(LifecycleEvent.Start);
            Lifecycle.getInstance().lifecycleEvent(LifecycleEvent.Resume);
        }
    }
    /**
     * Lazy double-checked creation on a volatile field; the inner check returns the instance that
     * another thread built while this one waited for the lock.
     */
    public static LifecycleEventManager getInstance() {

        if (singleton == null) {
            synchronized (LifecycleEventManager.class) {
                if (singleton != null) {
                    return singleton;
                }
                singleton = new LifecycleEventManager();
                // Clears the singleton when Finalize arrives. The running signalListeners keeps
                // its copied list, so the remaining listeners still receive that event.
                singleton.addListener(new LifecycleListener() {
                    @Override
                    public void lifecycleEvent(LifecycleEvent lifecycleEvent) {
                        if (lifecycleEvent == LifecycleEvent.Finalize) {
                            synchronized (LifecycleEventManager.class) {
                                singleton = null;
                            }
                        }
                    }

                    @Override
                    public void lifecycleEventCompleted(LifecycleEvent lifecycleEvent) {

                    }
                });
            }

        }
        return singleton;
    }
}
