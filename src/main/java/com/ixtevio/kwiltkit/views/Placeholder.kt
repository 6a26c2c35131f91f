package com.ixtevio.kwiltkit.views

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable

import com.ixtevio.kwiltkit.views.styles.ColorSchemeManager

import java.util.Random

/**
 * A placeholder drawable of arbitrary color, with some random tinting.
 */
class Placeholder private constructor(context: Context?, placeholderType: PlaceholderType?)
    : ColorDrawable() {

    private var tintFactor = 0f
    private var mainColor = 0
    private var placeholderType: PlaceholderType? = placeholderType


    /**
     * The placeholder type.
     */
    enum class PlaceholderType {
        ColorScheme, LoadFailure, InvalidItem
    }

    /**
     * Constructor for creating a placeholder drawable.
     */
    init {
        // A null type is treated as ColorScheme.
        if (this.placeholderType == null) this.placeholderType = PlaceholderType.ColorScheme
        when (this.placeholderType) {
            PlaceholderType.LoadFailure -> {
                // A factor of 1 pushes every channel to 255, so this draws white whatever
                // mainColor is.
                tintFactor = 1f
                mainColor = Color.BLACK
            }
            PlaceholderType.InvalidItem -> {
                tintFactor = 1f
                mainColor = Color.rgb(204, 0, 0)
            }
            PlaceholderType.ColorScheme -> {
                // Random per instance, from 0.20 to 0.59. A null context makes getCurrentScheme
                // return BLACK.
                tintFactor = tintFactor(20, 60)
                mainColor = ColorSchemeManager.getCurrentScheme(context).backgroundColor
            }
            else -> {}
        }
        // This goes through the overridden setColor, so the tint is applied here too.
        color = mainColor
    }

    /**
     * General constructor for creating a placeholder drawable.
     */
    constructor() : this(null, PlaceholderType.ColorScheme) {}

    /**
     * Constructor for creating a color scheme placeholder drawable.
     */
    constructor(context: Context) : this(context, PlaceholderType.ColorScheme) {}

    /**
     * Constructor for creating a placeholder drawable of the given type.
     */
    constructor(type: PlaceholderType) : this(null, type) {}

    /**
     * @param color The new color.
     */
    override fun setColor(color: Int) {
        // mainColor keeps the untinted input, while the drawable shows the tinted colour.
        mainColor = color
        super.setColor(tint(color, tintFactor))
    }

    /**
     * INVALID_ITEM is built before rng is assigned. This works only because its type never calls
     * tintFactor.
     */
    companion object {
        /**
         * The "invalid item" placeholder.
         */
        val INVALID_ITEM = Placeholder(PlaceholderType.InvalidItem)

        /** Random number generator. */
        private val rng = Random()

        /**
         * Tint a color.
         * @param colour The original color.
         * @param tintFactor The tint factor.
         * @return The resulting colour.
         */
        private fun tint(colour: Int, tintFactor: Float): Int {
            val red = Color.red(colour)
            val green = Color.green(colour)
            val blue = Color.blue(colour)
            // Each channel moves toward 255 by the factor, and any input alpha is replaced by
            // opaque. For example, red 100 at 0.5 gives 100 + 77 = 177.
            return Color.argb(
                    255,
                    red + ((255 - red) * tintFactor).toInt(),
                    green + ((255 - green) * tintFactor).toInt(),
                    blue + ((255 - blue) * tintFactor).toInt()
            )
        }

        /**
         * @param low The low value.
         * @param high The high value.
         * @return A random tint factor in range [low, high) divided by 100.
         */
        private fun tintFactor(low: Int, high: Int): Float {
            // nextInt needs high > low. With (20, 60) this gives 20..59, so 0.20..0.59.
            return (rng.nextInt(high - low) + low) / 100f
        }
    }
}
