// Stands in for the data-binding adapters (androidx.databinding:databinding-adapters), which no registry here serves.
package androidx.databinding.adapters;

import android.text.Spanned;
import android.text.TextUtils;
import android.widget.TextView;

/** Sets a TextView's text from a binding, leaving it alone when the text has not changed. */
public class TextViewBindingAdapter {
    public static void setText(TextView view, CharSequence text) {
        CharSequence oldText = view.getText();
        if (text == oldText || (text == null && oldText.length() == 0)) {
            return;
        }
        if (text instanceof Spanned ? text.equals(oldText) : TextUtils.equals(text, oldText)) {
            return;
        }
        view.setText(text);
    }
}
