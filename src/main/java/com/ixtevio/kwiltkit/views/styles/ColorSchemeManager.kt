/*
 * Holds the app-wide color scheme and background scheme in one singleton, chosen from a fixed
 * preset list by name or key. Each setter looks up a preset, and when the result differs from the
 * previous value, signalListeners builds an event carrying the old and the new scheme. It then
 * calls every listener that has not been garbage-collected and pushes true to updateColorSubject.
 * getCurrentScheme reloads the scheme and background from default SharedPreferences on every call.
 * Access to the listener list is guarded by synchronizing on the list itself.
 */
package com.ixtevio.kwiltkit.views.styles

import android.content.Context
import android.graphics.Color
import android.preference.PreferenceManager
import android.util.Log

import com.ixtevio.kwiltkit.EventManager
import com.ixtevio.kwiltkit.Helper.KeychainUtils

import java.lang.ref.WeakReference

import rx.subjects.BehaviorSubject

/**
 * Manages global color scheme state.
 */
object ColorSchemeManager : EventManager<ColorSchemeListener> {

    /** The current color scheme.  */
    var currentScheme: ColorScheme? = null

    /** The current background color.  */
    var backgroundColor: ColorScheme? = null

    /** Signal subject for posting color update events.  */
    var updateColorSubject: BehaviorSubject<Boolean>? = BehaviorSubject.create()

    /** Signal subject for posting add-sources banner update events.  */
    var updateAddSourcesSubject: BehaviorSubject<Boolean>? = BehaviorSubject.create()

    /**
     * Preset schemes, each with a key and two colors; GREY also passes two extra WHITE values.
     * SCHEMES searches them in this order.
     */
    val GREEN = ColorScheme(ColorSchemeKey.Green, Color.rgb(124, 167, 63),
            Color.rgb(157, 189, 111))
    val TEAL = ColorScheme(ColorSchemeKey.Teal, Color.rgb(76, 189, 169),
            Color.rgb(121, 206, 191))
    val PURPLE = ColorScheme(ColorSchemeKey.Purple, Color.rgb(73, 77, 157),
            Color.rgb(119, 122, 182))
    val PINK = ColorScheme(ColorSchemeKey.Pink, Color.rgb(244, 178, 35),
            Color.rgb(244, 178, 35))
    val GREY = ColorScheme(ColorSchemeKey.Grey, Color.rgb(46, 46, 46),
            Color.rgb(77, 77, 77), Color.WHITE, Color.WHITE)
    val CARAMEL = ColorScheme(ColorSchemeKey.Caramel, Color.rgb(213, 128, 52),
            Color.rgb(224, 160, 103))
    val WHITE = ColorScheme(ColorSchemeKey.White, Color.rgb(255, 255, 255),
            Color.rgb(255, 255, 255))
    val LIGHT_GREY = ColorScheme(ColorSchemeKey.LightGrey, Color.rgb(156, 156, 156),
            Color.rgb(156, 156, 156))
    val DARK_GREY = ColorScheme(ColorSchemeKey.DarkGrey, Color.rgb(46, 46, 46),
            Color.rgb(46, 46, 46))
    val BLACK = ColorScheme(ColorSchemeKey.Black, Color.rgb(0, 0, 0),
            Color.rgb(0, 0, 0))

    /**
     * A null name returns before any state changes. An unknown name is logged and leaves
     * currentScheme as it was. With no current scheme, PINK stands in as the old value, so an
     * unknown name then still signals SchemeChanged with a null new scheme.
     */
    fun setCurrentSchemeByName(name: String?) {
        var oldScheme: ColorScheme? = null
        oldScheme = if (name == null) return else currentScheme
        if (oldScheme == null) {
            oldScheme = PINK
        }
        try {
            currentScheme = getSchemeByName(name)
        } catch (e: IllegalArgumentException) {
            Log.e("ColorSchemeManager", "Failed to find color scheme.")
            e.printStackTrace()
        }

        // Signal application of a new scheme.
        if (null != oldScheme && oldScheme != currentScheme) {
            signalListeners(ColorSchemeEventType.SchemeChanged, oldScheme)
        }
    }


    /**
     * The old scheme defaults to BLACK here. key.name is written under the theme preference key
     * even when the lookup failed.
     */
    fun setCurrentSchemeByKey(key: ColorSchemeKey, context: Context) {
        var oldScheme = currentScheme
        if (oldScheme == null) {
            oldScheme = BLACK
        }
        try {
            currentScheme = getSchemeByKey(key)
        } catch (e: IllegalArgumentException) {
            Log.e("ColorSchemeManager", "Failed to find color scheme.")
            e.printStackTrace()
        }

        // Signal application of a new scheme.
        if (oldScheme != currentScheme && oldScheme != null) {
            signalListeners(ColorSchemeEventType.SchemeChanged, oldScheme)
        }
        KeychainUtils.saveToKeychain(context, "kwilt.preferences.theme.color", key.name)
    }

    /**
     * This reads the same key that setCurrentSchemeByKey saves under. An unknown stored name makes
     * getSchemeByName throw, and this method does not catch it. A null context, or no stored
     * scheme, yields BLACK.
     */
    fun getCurrentScheme(context: Context?): ColorScheme {
        if (context != null) {
            val preferences = PreferenceManager.getDefaultSharedPreferences(context)
            var colorTheme = preferences.getString("kwilt.preferences.theme.color", "")
            if (colorTheme != null && colorTheme.length > 0) {
                currentScheme = getSchemeByName(colorTheme)
            }
            colorTheme = preferences.getString("kwilt.preferences.background.color", "")
            setBackgroundColor(colorTheme)
            return currentScheme ?: BLACK
        }
        return BLACK
    }

    /**
     * Same flow as setCurrentSchemeByName, but for backgroundColor: the default old value is WHITE
     * and the event is BackgroundChanged.
     */
    fun setCurrentBackgroundByName(name: String) {
        var oldScheme = backgroundColor
        if (oldScheme == null) {
            oldScheme = WHITE
        }
        try {
            backgroundColor = getSchemeByName(name)
        } catch (e: IllegalArgumentException) {
            Log.e("ColorSchemeManager", "Failed to find color scheme.")
            e.printStackTrace()
        }

        // Signal application of a new scheme.
        if (null != oldScheme && oldScheme != backgroundColor) {
            signalListeners(ColorSchemeEventType.BackgroundChanged, oldScheme)
        }
    }

    /** The listeners.  */
    val listeners: MutableList<WeakReference<ColorSchemeListener>> =
            ArrayList<WeakReference<ColorSchemeListener>>()

    /**
     * All color schemes.
     */
    private val SCHEMES = arrayOf(
            GREEN, TEAL,
            PURPLE, PINK, GREY, CARAMEL,
            WHITE, LIGHT_GREY, DARK_GREY,
            BLACK)


    /*
     * @see com.ixtevio.kwiltkit.EventManager#addListener
     */
    override fun addListener(listener: ColorSchemeListener) {
        synchronized(listeners) {
            listeners.add(WeakReference(listener))
        }
    }

    /*
     * @see com.ixtevio.kwiltkit.EventManager#removeListener
     */
    override fun removeListener(listener: ColorSchemeListener) {
        synchronized(listeners) {
            // References are compared by identity, and only the first match is removed. The break
            // stops iteration right after the removal, which ArrayList's iterator would otherwise
            // reject.
            for (reference in listeners) {
                if (reference.get() === listener) {
                    listeners.remove(reference)
                    break
                }
            }
        }
    }

    /*
     * @see com.ixtevio.kwiltkit.EventManager#clearListeners
     */
    override fun clearListeners() {
        synchronized(listeners) { listeners.clear() }
    }

    /**
     * Because this is a BehaviorSubject, later subscribers also receive the latest true.
     */
    fun updateBanner() {
        if (updateAddSourcesSubject != null) updateAddSourcesSubject!!.onNext(true)
    }

    /**
     * Notifies all live listeners of a color scheme event.
     */
    fun signalListeners(eventType: ColorSchemeEventType, oldScheme: ColorScheme) {
        // Copy list so that listeners can remove themselves
        val listenersCopy: ArrayList<WeakReference<ColorSchemeListener>> = synchronized(listeners) {
            // Listeners are called from this snapshot, taken under the lock, so a listener can add
            // or remove itself during the callback.
            ArrayList(listeners)
        }
        var status: ColorScheme?
        if (eventType === ColorSchemeEventType.BackgroundChanged) {
            status = backgroundColor
        } else status = currentScheme

        // Create event
        val event = ColorSchemeEvent(eventType, oldScheme, status)

        // Signal listeners of the event
        (0 until listenersCopy.size).forEach { i ->
            val reference = listenersCopy[i]
            // A cleared weak reference means its listener was collected, so the stale entry is
            // dropped from the live list.
            val listener = reference.get()
            if (listener == null) {
                listeners.remove(reference)
            } else {
                listener.colorSchemeEvent(event)
                if (updateColorSubject != null) updateColorSubject!!.onNext(true)
            }
        }
    }

    /**
     * Only persists the name; the scheme is not changed until getCurrentScheme reads it back.
     */
    fun setBackgroundColor(context: Context, backgroundColor: String) {
        KeychainUtils.saveToKeychain(context, "kwilt.preferences.background.color", backgroundColor)
    }

    /**
     * Matching ignores case, e.g. "Light_Grey" becomes "light_grey" and maps to LTGRAY. Null or
     * unrecognized names give BLACK. The color goes onto currentScheme only, with no event and
     * nothing persisted.
     */
    fun setBackgroundColor(backgroundColorName: String?) {
        var backgroundColor = Color.BLACK
        when (backgroundColorName?.toLowerCase()) {
            "white" -> backgroundColor = Color.WHITE
            "light_grey" -> backgroundColor = Color.LTGRAY
            "dark_grey" -> backgroundColor = Color.DKGRAY
            "black" -> backgroundColor = Color.BLACK
        }
        if (currentScheme != null) {
            currentScheme!!.setBackgroundColor(backgroundColor)
        }
    }

    /**
     * Throws rather than returning null, so each setter can log a failure and keep its prior
     * value.
     */
    @Throws(IllegalArgumentException::class)
    private fun getSchemeByKey(key: ColorSchemeKey?): ColorScheme {
        if (key == null) throw IllegalArgumentException("Null Color Scheme")
        for (scheme in SCHEMES) {
            if (scheme.key === key) return scheme
        }
        throw IllegalArgumentException("Unknown Color Scheme")
    }

    /**
     * Names are compared ignoring case, and the first match in SCHEMES order wins.
     */
    @Throws(IllegalArgumentException::class)
    private fun getSchemeByName(name: String?): ColorScheme {
        if (name == null) throw IllegalArgumentException("Null Color Scheme")
        for (scheme in SCHEMES) {
            if (scheme.name.compareTo(name, ignoreCase = true) == 0) return scheme
        }
        throw IllegalArgumentException("Unknown Color Scheme")
    }

    fun adjustAlpha(color: Int, factor: Float): Int {
        // Only alpha is scaled and rounded, e.g. alpha 255 with factor 0.5 gives round(127.5) =
        // 128; the RGB channels pass through unchanged.
        val alpha = Math.round(Color.alpha(color) * factor)
        val red = Color.red(color)
        val green = Color.green(color)
        val blue = Color.blue(color)
        return Color.argb(alpha, red, green, blue)
    }
}
