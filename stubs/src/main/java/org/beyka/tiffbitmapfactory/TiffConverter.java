/*
 * Stand-in for Android-TiffBitmapFactory's TiffConverter, which no registry here serves and whose
 * libtiff JNI can't load on the JVM. Decodes the TIFF with javax.imageio (baseline TIFF, JDK 9+)
 * and writes it as a JPEG, reporting progress once when done.
 */
package org.beyka.tiffbitmapfactory;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

public class TiffConverter {
    /** Conversion options; the app sets none. */
    public static class ConverterOptions {
    }

    public static boolean convertTiffJpg(String inTiff, String outJpg, ConverterOptions options,
                                         IProgressListener listener) {
        try {
            BufferedImage in = ImageIO.read(new File(inTiff));
            if (in == null) {
                return false;
            }
            BufferedImage rgb = new BufferedImage(in.getWidth(), in.getHeight(), BufferedImage.TYPE_INT_RGB);
            rgb.getGraphics().drawImage(in, 0, 0, null);
            boolean written = ImageIO.write(rgb, "jpg", new File(outJpg));
            if (written && listener != null) {
                long total = (long) in.getWidth() * in.getHeight();
                listener.reportProgress(total, total);
            }
            return written;
        } catch (java.io.IOException e) {
            return false;
        }
    }
}
