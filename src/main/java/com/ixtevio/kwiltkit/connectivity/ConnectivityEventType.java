/*
 * The four transitions that Connectivity derives from state changes and broadcasts.
 */
package com.ixtevio.kwiltkit.connectivity;

public enum ConnectivityEventType {
    InternetUp, InternetDown, NetworkUp, NetworkDown
}
