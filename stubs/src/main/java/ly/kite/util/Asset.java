/* Stand-in for the Kite print SDK's Asset (see ly.kite.KiteSDK): an image to print, by file path or URL. */
package ly.kite.util;

import java.net.URL;

public class Asset {
    /** The image types an asset may have. */
    public enum MIMEType {
        JPEG, PNG
    }

    private final String imageFilePath;
    private final URL remoteURL;
    private final MIMEType mimeType;

    public Asset(String imageFilePath) {
        this.imageFilePath = imageFilePath;
        this.remoteURL = null;
        this.mimeType = imageFilePath.toLowerCase().endsWith(".png") ? MIMEType.PNG : MIMEType.JPEG;
    }

    public Asset(URL remoteURL, MIMEType mimeType) {
        this.imageFilePath = null;
        this.remoteURL = remoteURL;
        this.mimeType = mimeType;
    }

    public MIMEType getMIMEType() {
        return mimeType;
    }

    @Override
    public String toString() {
        return imageFilePath != null ? imageFilePath : String.valueOf(remoteURL);
    }
}
