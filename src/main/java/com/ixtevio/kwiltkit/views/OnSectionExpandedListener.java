/*
 * Callbacks fired when the camera info, tags or geolocation section is toggled.
 */
package com.ixtevio.kwiltkit.views;

public interface OnSectionExpandedListener {
    void onCameraInfoToggled();
    void onTagsToggled();
    void onGeoLocationToggled();
}
