/*
 * Connects TransferChoicesActivity to its layout. The constructor finds the three view fields and
 * the five clickable views, then attaches listeners that call the activity's click handlers.
 * unbind undoes all of this exactly once. The constructor must run before any click can reach the
 * activity, and after unbind the activity's view fields are null.
 */
package com.ixtevio.ui.transfer;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.ixtevio.sample.R;

public class TransferChoicesActivity_ViewBinding implements Unbinder {
    /**
     * Non-null while bound; unbind clears it and uses null as its sign of a second call.
     */
    private TransferChoicesActivity target;

    /**
     * Held only so unbind can detach the listeners it set.
     */
    private View view2131362009;
    private View view2131362019;
    private View view2131362004;
    private View view2131362008;
    private View view2131362016;

    public TransferChoicesActivity_ViewBinding(TransferChoicesActivity target) {
        // Uses the window's decor view as the search root, so any view in the activity's window
        // can be found.
        this(target, target.getWindow().getDecorView());
    }

    public TransferChoicesActivity_ViewBinding(final TransferChoicesActivity target, View source) {
        this.target = target;

        View view;
        // Each required lookup fails at once if the id is absent from the layout; the quoted text
        // names the field or method for the error message.
        target.chooseMenu = Utils.findRequiredView(source, R.id.choose_menu_layout, "field 'chooseMenu'");
        target.dialogView = Utils.findRequiredView(source, com.ixtevio.kwiltkit.R.id.dialog_layout, "field 'dialogView'");
        target.dialogMessage = Utils.findRequiredViewAsType(source, R.id.dialog_message, "field 'dialogMessage'", TextView.class);
        view = Utils.findRequiredView(source, R.id.button_choose_custom, "method 'onChooseCustomClick'");
        view2131362009 = view;
        // The debouncing listener ignores a click arriving while another is still being handled,
        // so a rapid double tap calls the handler once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onChooseCustomClick();
            }
        });
        view = Utils.findRequiredView(source, R.id.button_use_default, "method 'onUseDefaultClick'");
        view2131362019 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onUseDefaultClick();
            }
        });
        // This view and the next both route to onCancelClick, matching the two ids listed on that
        // handler.
        view = Utils.findRequiredView(source, com.ixtevio.kwiltkit.R.id.button_cancel, "method 'onCancelClick'");
        view2131362004 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onCancelClick();
            }
        });
        view = Utils.findRequiredView(source, R.id.button_cancel_title, "method 'onCancelClick'");
        view2131362008 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onCancelClick();
            }
        });
        view = Utils.findRequiredView(source, R.id.button_ok, "method 'onDialogOkClick'");
        view2131362016 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onDialogOkClick();
            }
        });
    }

    @Override
    public void unbind() {
        TransferChoicesActivity target = this.target;
        // A second unbind throws instead of silently doing nothing.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.chooseMenu = null;
        target.dialogView = null;
        target.dialogMessage = null;

        // Clearing each listener drops the reference to the activity that the anonymous listener
        // holds.
        view2131362009.setOnClickListener(null);
        view2131362009 = null;
        view2131362019.setOnClickListener(null);
        view2131362019 = null;
        view2131362004.setOnClickListener(null);
        view2131362004 = null;
        view2131362008.setOnClickListener(null);
        view2131362008 = null;
        view2131362016.setOnClickListener(null);
        view2131362016 = null;
    }
}
