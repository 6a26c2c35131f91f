package com.ixtevio.kwiltkit.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.Spanned;

import androidx.core.content.ContextCompat;

/**
 * Calls whose framework form changed between Android versions, in one place.
 */
public class NewAndroidAPI {

    public static Drawable getDrawable(Context context, int id) {
        return ContextCompat.getDrawable(context, id);
    }

    public static Spanned fromHtml(String html) {
        return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
    }
}
