/* Stand-in for Annca's camera configuration (see io.github.memfis19.annca.Annca). */
package io.github.memfis19.annca.internal.configuration;

import android.app.Activity;

public class AnncaConfiguration {
    private final Activity activity;
    private final int requestCode;

    private AnncaConfiguration(Activity activity, int requestCode) {
        this.activity = activity;
        this.requestCode = requestCode;
    }

    public Activity getActivity() {
        return activity;
    }

    public int getRequestCode() {
        return requestCode;
    }

    /** Builds a configuration for an activity and the request code its result comes back with. */
    public static class Builder {
        private final Activity activity;
        private final int requestCode;

        public Builder(Activity activity, int requestCode) {
            this.activity = activity;
            this.requestCode = requestCode;
        }

        public AnncaConfiguration build() {
            return new AnncaConfiguration(activity, requestCode);
        }
    }
}
