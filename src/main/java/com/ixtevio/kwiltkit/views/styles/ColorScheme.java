/*
 * Holds one named colour palette as packed ARGB ints. It has a key, four fixed colours, and a
 * background colour that is the only value that can change after construction. Equality and
 * hashing use only the four fixed colours.
 */
package com.ixtevio.kwiltkit.views.styles;

import android.graphics.Color;

public class ColorScheme {

    protected final ColorSchemeKey key;
    protected final int mainColor;
    protected final int baseColor;
    protected final int textColor;
    protected final int errorColor;

    public int getBackgroundColor() {
        return backgroundColor;
    }

    /**
     * Starts as opaque black. It is not part of equals or hashCode, so changing it never alters
     * how two schemes compare.
     */
    private int backgroundColor = 0xFF000000;

    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    /**
     * The three-argument form defaults text to opaque white and error to opaque black.
     */
    public ColorScheme(ColorSchemeKey key, int mainColor, int baseColor){
        this.key = key;
        this.mainColor = mainColor;
        this.baseColor = baseColor;
        this.textColor = 0xFFFFFFFF;
        this.errorColor = 0xFF000000;
    }

    public ColorScheme(ColorSchemeKey key, int mainColor, int baseColor, int textColor, int errorColor){
        this.key = key;
        this.mainColor = mainColor;
        this.baseColor = baseColor;
        this.textColor = textColor;
        this.errorColor = errorColor;
    }
    public ColorSchemeKey getKey() {return key;}

    /**
     * Returns the enum constant's name, e.g. "Teal" for ColorSchemeKey.Teal; a null key throws
     * NullPointerException.
     */
    public String getName() {
        return key.toString();
    }
    public int getMainColor() {
        return mainColor;
    }
    public int getBaseColor() {
        return baseColor;
    }
    public int getTextColor() { return textColor; }
    public int getErrorColor() { return errorColor; }
    /**
     * Masks off the top byte, then ORs in the alpha that Color.argb places there, with alpha
     * expected in 0–255: main 0xFF336699 with alpha 0x80 gives 0x80336699.
     */
    public int getMainColor(int alpha) {
        int rgb = getMainColor() & 0xFFFFFF;
        int argb = Color.argb(alpha, 0, 0, 0) | rgb;
        return argb;
    }

    /**
     * Key and background are ignored, so schemes with different keys but equal colours compare
     * equal; hashCode mixes the same four fields.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ColorScheme that = (ColorScheme) o;

        if (mainColor != that.mainColor) return false;
        if (baseColor != that.baseColor) return false;
        if (textColor != that.textColor) return false;
        return errorColor == that.errorColor;
    }

    @Override
    public int hashCode() {
        int result = mainColor;
        result = 31 * result + baseColor;
        result = 31 * result + textColor;
        result = 31 * result + errorColor;
        return result;
    }
}
