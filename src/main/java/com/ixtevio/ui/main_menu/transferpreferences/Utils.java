package com.ixtevio.ui.main_menu.transferpreferences;

public class Utils {

    /**
     * For example, 3 GiB rounds to 4 GB, and 1500 GiB rounds to 2048, shown as "2 TB".
     */
    public static String getRoundedVolume(long value) {
        int pow = getRoundedGigabyte(value);
        if (pow >= 1024)
            return pow / 1024 + " TB";

        return pow + " GB";
    }

    // rounds the size in bytes up to the next power of two in gigabytes
    public static int getRoundedGigabyte(long bytes)
    {
        float gigabytes = (float) bytes / (1024 * 1024 * 1024);
        // Starting at 1 means any size up to 1 GiB, including 0, gives 1.
        int pow = 1;
        while (gigabytes > pow) pow = pow * 2;

        return pow;
    }
}
