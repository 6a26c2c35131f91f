/*
 * Stand-in for MaterialShowcaseView (com.github.deano2390:MaterialShowcaseView), which no registry
 * here serves: a tinted overlay with a text and a dismiss button over the activity, shown once per
 * singleUse id.
 */
package uk.co.deanwild.materialshowcaseview;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public class MaterialShowcaseView extends FrameLayout {
    private String singleUseId;
    private String contentText = "";
    private String dismissText = "OK";
    private View target;

    public MaterialShowcaseView(Context context) {
        super(context);
    }

    void show(final Activity activity, long delay, final Runnable onDismiss) {
        final String key = "showcase_" + singleUseId;
        if (singleUseId != null && activity.getPreferences(Context.MODE_PRIVATE).getBoolean(key, false)) {
            onDismiss.run();
            return;
        }
        LinearLayout box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER);
        TextView text = new TextView(activity);
        text.setText(contentText);
        Button dismiss = new Button(activity);
        dismiss.setText(dismissText);
        box.addView(text);
        box.addView(dismiss);
        addView(box, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        dismiss.setOnClickListener(v -> {
            ((ViewGroup) getParent()).removeView(this);
            if (singleUseId != null) {
                activity.getPreferences(Context.MODE_PRIVATE).edit().putBoolean(key, true).apply();
            }
            onDismiss.run();
        });
        final ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        decor.postDelayed(() -> decor.addView(this), delay);
    }

    /** Builds a showcase item. */
    public static class Builder {
        private final MaterialShowcaseView view;

        public Builder(Activity activity) {
            view = new MaterialShowcaseView(activity);
        }

        public Builder singleUse(String id) {
            view.singleUseId = id;
            return this;
        }

        /**
         * The target is stored but never drawn around: the library cuts a highlight around it in
         * the mask, while this overlay covers the whole window evenly.
         */
        public Builder setTarget(View target) {
            view.target = target;
            return this;
        }

        /**
         * Ignored in this stub, unlike the library, because no target is highlighted here for
         * touches to reach.
         */
        public Builder setTargetTouchable(boolean touchable) {
            return this;
        }

        /**
         * Ignored here, so only the dismiss button ends the item.
         */
        public Builder setDismissOnTargetTouch(boolean dismiss) {
            return this;
        }

        public Builder setDismissText(String text) {
            view.dismissText = text;
            return this;
        }

        public Builder setContentText(String text) {
            view.contentText = text;
            return this;
        }

        public Builder setMaskColour(int colour) {
            view.setBackgroundColor(colour);
            return this;
        }

        public MaterialShowcaseView build() {
            return view;
        }
    }
}
