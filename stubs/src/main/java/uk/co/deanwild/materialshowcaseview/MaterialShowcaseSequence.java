/* Stand-in for MaterialShowcaseView's sequence (see MaterialShowcaseView): shows its items one after another. */
package uk.co.deanwild.materialshowcaseview;

import android.app.Activity;

import java.util.ArrayDeque;

public class MaterialShowcaseSequence {
    private final Activity activity;
    private final String showcaseId;
    private final ArrayDeque<MaterialShowcaseView> queue = new ArrayDeque<>();
    private ShowcaseConfig config = new ShowcaseConfig();

    public MaterialShowcaseSequence(Activity activity, String showcaseId) {
        this.activity = activity;
        this.showcaseId = showcaseId;
    }

    public void setConfig(ShowcaseConfig config) {
        this.config = config;
    }

    public MaterialShowcaseSequence addSequenceItem(MaterialShowcaseView view) {
        queue.add(view);
        return this;
    }

    /** Shows the queued items in turn; nothing when there are none. */
    public void start() {
        MaterialShowcaseView next = queue.poll();
        if (next != null) {
            next.show(activity, config.getDelay(), this::start);
        }
    }
}
