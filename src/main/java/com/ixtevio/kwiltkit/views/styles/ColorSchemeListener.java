/*
 * Callback interface through which a ColorSchemeEvent is delivered to an observer.
 */
package com.ixtevio.kwiltkit.views.styles;

public interface ColorSchemeListener {
    void colorSchemeEvent (ColorSchemeEvent event);
}
