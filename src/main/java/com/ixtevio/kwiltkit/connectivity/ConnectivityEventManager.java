/*
 * Keeps weakly referenced connectivity listeners and calls each live one with an event; entries
 * whose listener is gone are skipped rather than removed.
 */
package com.ixtevio.kwiltkit.connectivity;

import com.ixtevio.kwiltkit.EventManager;
import com.ixtevio.kwiltkit.Singleton;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ConnectivityEventManager implements EventManager<ConnectivityListener> {

	private static final Singleton<ConnectivityEventManager> singleton = new Singleton<ConnectivityEventManager>() {

		@Override
		protected ConnectivityEventManager createInstance() {
			return new ConnectivityEventManager();
		}
	};

	/**
	 * Guarded by its own monitor; weak references let listeners be collected without
	 * unregistering.
	 */
	protected final List<WeakReference<ConnectivityListener>> listeners = new ArrayList<WeakReference<ConnectivityListener>>();

	protected ConnectivityEventManager() {

	}

	@Override
	public void addListener(ConnectivityListener listener) {
		synchronized (listeners) {
			listeners.add(new WeakReference<ConnectivityListener>(listener));
		}
	}

	@Override
	public void removeListener(ConnectivityListener listener) {
		synchronized (listeners) {
			// Only the first matching entry is removed, so a listener added twice stays registered
			// once; null matches a cleared reference.
			for (WeakReference<ConnectivityListener> l : listeners) {
				if (l.get() == listener) {
					listeners.remove(l);
					break;
				}
			}
		}
	}

	@Override
	public void clearListeners() {
		synchronized (listeners) {
			listeners.clear();
		}
	}

	public void signalListeners(ConnectivityEventType eventType) {
		ArrayList<WeakReference<ConnectivityListener>> listeners;
		synchronized (this.listeners) {
			// Callbacks run on a snapshot outside the lock, so a listener may add or remove
			// listeners during delivery.
			listeners = new ArrayList<WeakReference<ConnectivityListener>>(this.listeners);
		}

		for (int i = 0; i < listeners.size(); i++) {
			if (listeners.get(i).get() != null) {
				listeners.get(i).get().connectivityEvent(eventType);
			}
		}
	}

	public static ConnectivityEventManager getInstance() {
		return singleton.getInstance();
	}
}
