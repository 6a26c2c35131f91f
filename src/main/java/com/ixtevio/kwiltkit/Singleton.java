/*
 * A base for shared objects that are created lazily. A subclass supplies createInstance, and
 * getInstance creates the object on first use and caches it. The constructor registers a lifecycle
 * listener that clears the cached instance after a Finalize event completes, so the next
 * getInstance call builds a fresh object.
 */
package com.ixtevio.kwiltkit;

import com.ixtevio.kwiltkit.lifecycle.LifecycleEvent;
import com.ixtevio.kwiltkit.lifecycle.LifecycleEventManager;
import com.ixtevio.kwiltkit.lifecycle.LifecycleListener;

public abstract class Singleton<T> {
    protected T instance = null;

    public Singleton() {
        LifecycleEventManager.getInstance().addListener(new LifecycleListener() {
            @Override
            public void lifecycleEvent(LifecycleEvent event) {}

            @Override
            public void lifecycleEventCompleted(LifecycleEvent event) {
                if (event == LifecycleEvent.Finalize) {
                    synchronized (Singleton.this) {
                        instance = null;
                    }
                }
            }
        });
    }

    /**
     * Both blocks lock the same monitor, and the second one checks again because another thread
     * may create the instance between them.
     */
    public T getInstance() {
        synchronized (this) {
            if (instance != null) {
                return instance;
            }
        }
        synchronized (this) {
            if (instance == null) {
                instance = createInstance();
            }
            return instance;
        }
    }

    /**
     * The next getInstance call after this creates a new instance.
     */
    protected void destroyInstance() {
       instance = null;
    }

    protected abstract T createInstance();
}
