/*
 * Tells a whole-scheme change apart from a background-only change in a ColorSchemeEvent.
 */
package com.ixtevio.kwiltkit.views.styles;

public enum  ColorSchemeEventType {
    SchemeChanged,
    BackgroundChanged
}
