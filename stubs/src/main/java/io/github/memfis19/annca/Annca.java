/*
 * Stand-in for the Annca camera library (io.github.memfis19:annca), which no registry here serves:
 * launchCamera starts the platform's image capture for the configured request code.
 */
package io.github.memfis19.annca;

import android.content.Intent;
import android.provider.MediaStore;

import io.github.memfis19.annca.internal.configuration.AnncaConfiguration;

public class Annca {
    private final AnncaConfiguration configuration;

    public Annca(AnncaConfiguration configuration) {
        this.configuration = configuration;
    }

    public void launchCamera() {
        configuration.getActivity().startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE),
                configuration.getRequestCode());
    }
}
