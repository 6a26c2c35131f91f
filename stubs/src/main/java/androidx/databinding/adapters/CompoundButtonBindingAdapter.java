// Stands in for the data-binding adapters (androidx.databinding:databinding-adapters), which no registry here serves.
package androidx.databinding.adapters;

import android.widget.CompoundButton;

/** Checks or unchecks a CompoundButton from a binding, only on a change (so no listener fires for nothing). */
public class CompoundButtonBindingAdapter {
    public static void setChecked(CompoundButton view, boolean checked) {
        if (view.isChecked() != checked) {
            view.setChecked(checked);
        }
    }
}
