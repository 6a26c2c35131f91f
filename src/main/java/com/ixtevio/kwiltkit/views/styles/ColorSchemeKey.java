/*
 * Names the available colour schemes; ColorScheme.getName returns these constant names, and the
 * trailing comments give each ordinal.
 */
package com.ixtevio.kwiltkit.views.styles;

public enum ColorSchemeKey {
        Green,      // 0
        Teal,       // 1
        Purple,     // 2
        Pink,       // 3
        Grey,       // 4
        Caramel,    // 5
        White,      // 6
        LightGrey,  // 7
        DarkGrey,   // 8
        Black       // 9
    }
