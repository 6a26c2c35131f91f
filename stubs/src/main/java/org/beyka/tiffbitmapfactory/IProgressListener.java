/* Stand-in for Android-TiffBitmapFactory's progress listener (see TiffConverter). */
package org.beyka.tiffbitmapfactory;

public interface IProgressListener {
    void reportProgress(long processed, long total);
}
