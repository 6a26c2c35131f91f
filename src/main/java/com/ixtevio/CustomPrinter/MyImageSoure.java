package com.ixtevio.CustomPrinter;

import ly.kite.journey.AImageSource;

/**
 * The one image source the app offers to the print SDK's photo picker (see MySDKCustomiser).
 */
public class MyImageSoure extends AImageSource {
}
