/*
 * Tracks whether the device has no network, only a local network, or internet access, and
 * broadcasts each change to connectivity listeners. Lifecycle events drive it: Create seeds the
 * state from a local-network check, Resume starts a chain of one-shot checks on the polling queue,
 * and Pause cancels the pending one. Each check probes the local network every 3 seconds and the
 * internet at most every 30 seconds. Every state move goes through setCurrentState, which fires an
 * event only when the state actually changes.
 */
package com.ixtevio.kwiltkit.connectivity;

import android.util.Log;

import com.ixtevio.kwiltkit.Singleton;
import com.ixtevio.kwiltkit.concurrent.ConcurrentExecutor;
import com.ixtevio.kwiltkit.concurrent.Operation;
import com.ixtevio.kwiltkit.lifecycle.LifecycleEvent;
import com.ixtevio.kwiltkit.lifecycle.LifecycleEventManager;
import com.ixtevio.kwiltkit.lifecycle.LifecycleListener;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class Connectivity {
	private static final String TAG = "Connectivity";

	private static final long PERIOD_LOCAL_NETWORK_POLLING = 3;

	private static final long PERIOD_INTERNET_POLLING = 30;

	private static enum ConnectivityState {
		None, LocalNetwork, Internet
	}

	private static final Singleton<Connectivity> singleton = new Singleton<Connectivity>() {

		@Override
		protected Connectivity createInstance() {
			return new Connectivity();
		}
	};

	protected final ConcurrentExecutor pollingQueue = new ConcurrentExecutor(1, Connectivity.class.getName());

	/**
	 * Guarded by this; the single queued check, which stopPolling cancels and clears.
	 */
	protected ConnectivityCheckOperation pendingCheck = null;

	protected Connectivity.ConnectivityState currentState = ConnectivityState.None;

	/**
	 * System.nanoTime of the last internet result; the 30-second wait between internet probes is
	 * measured from it.
	 */
	protected long lastInternetPoll = 0;

	protected AtomicBoolean stopped = new AtomicBoolean(false);

	protected Connectivity() {
	}

	/**
	 * Any connected network is taken as Internet here; a later internet check moves it down to
	 * LocalNetwork if the probe fails.
	 */
	protected void init() {
		if (!ConnectivityChecker.checkLocalNetworkConnectivity()) {
			setCurrentState(ConnectivityState.None);
		} else {
			setCurrentState(ConnectivityState.Internet);
		}
	}

	protected void startPolling() {
		Log.d(TAG, "Connectivity polling started.");
		stopped.set(false);
		scheduleConnectivityCheck();
	}

	protected void stopPolling() {
		Log.d(TAG, "Connectivity polling stopped.");
		stopped.set(true);

		// Cancelling under the same lock as scheduleConnectivityCheck keeps a new check from being
		// queued after this one is dropped.
		synchronized (this) {
			if (pendingCheck != null) {
				pendingCheck.cancel();
				pendingCheck = null;
			}
		}
	}

	protected void scheduleConnectivityCheck() {
		if (stopped.get()) {
			return;
		}

		synchronized (this) {
			// Checked again under the lock because stopPolling may have set the flag between the
			// first test and here.
			if (stopped.get()) {
				return;
			}
			pendingCheck = new ConnectivityCheckOperation();

			// Each check is a one-shot task delayed 3 seconds, and the next is queued only when a
			// run finishes, so runs do not overlap.
			pollingQueue.schedule(pendingCheck, TimeUnit.SECONDS.toNanos(PERIOD_LOCAL_NETWORK_POLLING),
					TimeUnit.NANOSECONDS);
		}
	}

	protected class ConnectivityCheckOperation extends Operation {

		@Override
		public void run() {
			try {
				if (cancellationPoint()) {
					return;
				}

				checkConnectivity();
			} finally {
				/**
				 * Always reschedule unless cancelled.
				 */
				if (!cancelled) {
					scheduleConnectivityCheck();
				}
			}
		}

		protected void checkConnectivity() {
			/**
			 * Check for local network connectivity. Shortest period time out as
			 * this still requires OS system calls.
			 */
			if (!ConnectivityChecker.checkLocalNetworkConnectivity()) {
				setCurrentState(ConnectivityState.None);
				return;
			}

			if (cancellationPoint()) {
				return;
			}

			final ConnectivityState state = getCurrentState();
			if (state != ConnectivityState.Internet) {
				// Outside the Internet state the last poll time is set to 0, so the 30-second wait
				// is measured from 0 instead of from the last failed check.
				setLastInternetPoll(0);
			}

			final long now = System.nanoTime();

			/**
			 * Check for Internet connectivity. Longer period time outs as this
			 * requires a connection check against a host outside of the local
			 * network.
			 */
			if (now >= getLastInternetPoll() + TimeUnit.SECONDS.toNanos(PERIOD_INTERNET_POLLING)) {
				// Nanoseconds divided by 1,000,000 gives milliseconds, e.g. 30,500,000,000 ns logs
				// as 30500.0000.
				float timespan = now - getLastInternetPoll();
				timespan /= 1000000;
				Log.d(TAG, String.format("Time Since Last Internet Check: %.4f", timespan));

				if (!ConnectivityChecker.checkInternetConnectivity()) {
					setInternetConnectivity(false);
					// The local network was found above, so None moves up to LocalNetwork.
					if (getCurrentState() == ConnectivityState.None) {
						setCurrentState(ConnectivityState.LocalNetwork);
					}
				} else {
					setInternetConnectivity(true);
				}
			}
		}
	}

	protected void setCurrentState(ConnectivityState newState) {
		ConnectivityState currentState;

		synchronized (this) {
			currentState = this.currentState;
			this.currentState = newState;

			// No event when the state is unchanged; the event is chosen and sent outside the lock,
			// so listeners can call back into this object.
			if (this.currentState == currentState) {
				return;
			}
		}

		ConnectivityEventType eventType = null;
		switch (newState) {
			case None :
				eventType = ConnectivityEventType.NetworkDown;
				break;
			// Moving to LocalNetwork reports InternetDown when coming from Internet and NetworkUp
			// when coming from None.
			case LocalNetwork :
				if (currentState == ConnectivityState.Internet) {
					eventType = ConnectivityEventType.InternetDown;
				} else {
					eventType = ConnectivityEventType.NetworkUp;
				}
				break;
			case Internet :
				eventType = ConnectivityEventType.InternetUp;
				break;
		}

		Log.i(TAG, "Connectivity Change: " + eventType.toString());

		ConnectivityEventManager.getInstance().signalListeners(eventType);
	}

	public ConnectivityState getCurrentState() {
		synchronized (this) {
			return currentState;
		}
	}

	public boolean hasInternetConnectivity() {
		return getCurrentState() == ConnectivityState.Internet;
	}

	public boolean hasLocalNetworkConnectivity() {
		return hasInternetConnectivity() || getCurrentState() == ConnectivityState.LocalNetwork;
	}

	protected long getLastInternetPoll() {
		synchronized (this) {
			return lastInternetPoll;
		}
	}

	protected void setLastInternetPoll(long time) {
		synchronized (this) {
			lastInternetPoll = time;
		}
	}

	/**
	 * Public entry for reporting an internet result: true always sets Internet, false only
	 * downgrades Internet to LocalNetwork, and either way the 30-second wait restarts.
	 */
	public static void setInternetConnectivity(boolean connectivity) {
		Connectivity c = Connectivity.getInstance();
		long timestamp = System.nanoTime();

		if (connectivity) {
			c.setCurrentState(ConnectivityState.Internet);
		} else {
			final ConnectivityState state = c.getCurrentState();
			if (state == ConnectivityState.Internet) {
				c.setCurrentState(ConnectivityState.LocalNetwork);
			}
		}

		c.setLastInternetPoll(timestamp);
	}

	/**
	 * Create seeds the state, Resume starts polling and Pause stops it; other events are ignored.
	 */
	protected static class ConnectivityLifecycleListener implements LifecycleListener {

		@Override
		public void lifecycleEvent(LifecycleEvent event) {
			switch (event) {
				case Resume :
					Connectivity.getInstance().startPolling();
					break;
				case Pause :
					Connectivity.getInstance().stopPolling();
					break;
				case Create :
					Connectivity.getInstance().init();
					break;
			}
		}

		@Override
		public void lifecycleEventCompleted(LifecycleEvent event) {
		}
	}

	/**
	 * The lifecycle hooks above run only after this has been called.
	 */
	public static void registerLifecycleListener() {
		LifecycleEventManager.getInstance().addListener(new ConnectivityLifecycleListener());
	}

	public static Connectivity getInstance() {
		return singleton.getInstance();
	}
}
