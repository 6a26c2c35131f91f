/*
 * Carries one change notice for ColorSchemeListener.colorSchemeEvent: its ColorSchemeEventType and
 * the schemes before and after. All three are set by the constructor and read through getters.
 */
package com.ixtevio.kwiltkit.views.styles;

public class ColorSchemeEvent {
    protected ColorSchemeEventType eventType;
    protected ColorScheme oldScheme;
    protected ColorScheme newScheme;

    public ColorSchemeEvent(ColorSchemeEventType eventType, ColorScheme oldScheme, ColorScheme newScheme) {
        this.eventType = eventType;
        this.oldScheme = oldScheme;
        this.newScheme = newScheme;
    }

    public ColorSchemeEventType getEventType() {
        return eventType;
    }

    public ColorScheme getOldScheme() {
        return oldScheme;
    }
    public ColorScheme getNewScheme() {
        return newScheme;
    }
}
