/* Stand-in for the Kite print SDK's customiser base class (see KiteSDK). */
package ly.kite;

import ly.kite.journey.AImageSource;

public class SDKCustomiser {
    /** The image sources offered when picking images; none by default. */
    public AImageSource[] getImageSources() {
        return new AImageSource[0];
    }
}
