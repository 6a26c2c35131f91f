/*
 * Callback for each connectivity transition, run on whichever thread changed the state.
 */
package com.ixtevio.kwiltkit.connectivity;

public interface ConnectivityListener {
	void connectivityEvent(ConnectivityEventType event);
}
