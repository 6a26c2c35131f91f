package com.ixtevio.CustomPrinter;

import ly.kite.SDKCustomiser;
import ly.kite.journey.AImageSource;

public class MySDKCustomiser extends SDKCustomiser {

    // Override this method to provide one or more custom image sources
    @Override
    public AImageSource[] getImageSources() {
        // MyImageSoure is the only image source offered.
        return new AImageSource[] { new MyImageSoure() };
    }
}
