/*
 * A TextView that loads its typeface from an asset path, taken from the customFont XML attribute
 * or else the default Roboto path. Loaded typefaces are cached in a static map keyed by path and
 * shared by all instances, so a successfully loaded asset is read only once.
 */
package com.ixtevio.kwiltkit.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.TextView;

import com.ixtevio.kwiltkit.R;

import java.util.HashMap;
import java.util.Map;

public class KwiltTextView extends TextView {

    private static final String TAG = "TextView";
    private static final String DEFAULT_CUSTOM_FONT = "Fonts/Roboto/Roboto-Regular.ttf";
    /**
     * Guarded by synchronizing on the map itself in setCustomFont.
     */
    private static final Map<String, Typeface> TYPEFACES = new HashMap<String, Typeface>();

    public KwiltTextView(Context context) {
        super(context);
        setCustomFont(context, DEFAULT_CUSTOM_FONT);
    }

    public KwiltTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setCustomFont(context, attrs);
    }

    public KwiltTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setCustomFont(context, attrs);
    }

    /**
     * A missing customFont attribute falls back to the default path; the TypedArray is recycled
     * after the font is applied.
     */
    private void setCustomFont(Context context, AttributeSet attrs) {

        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.KwiltTextView);
        String customFont = ta.getString(R.styleable.KwiltTextView_customFont);
        if (customFont == null) customFont = DEFAULT_CUSTOM_FONT;

        setCustomFont(context, customFont);

        ta.recycle();
    }

    /**
     * Returns false and leaves the current typeface when the asset can't be loaded; failures are
     * not cached, so a later call tries the asset again.
     */
    public boolean setCustomFont(Context context, String customFont) {
        synchronized (TYPEFACES) {
            Typeface typeface = TYPEFACES.get(customFont);

            if (typeface == null) {
                try {
                    typeface = Typeface.createFromAsset(context.getAssets(), customFont);
                }
                catch (Exception ex) {
                    Log.e(TAG, "Could not get typeface: "+ex.getMessage());
                    return false;
                }

                TYPEFACES.put(customFont, typeface);
            }
            setTypeface(typeface);
        }
        return true;
    }
}
