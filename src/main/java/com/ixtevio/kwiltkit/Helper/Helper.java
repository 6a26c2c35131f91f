package com.ixtevio.kwiltkit.Helper;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AlertDialog;

import com.ixtevio.kwiltkit.util.NetworkStateReceiver;
import com.ixtevio.kwiltkit.views.styles.ColorScheme;

import java.util.UUID;

/**
 * Small screen and device helpers shared by the activities: recent-apps colour, message
 * dialogs, the soft keyboard, installed apps, connectivity and random ids.
 */
public class Helper {

    /** Gives the activity's entry in the recent-apps list the app's name, the icon and the scheme's main colour. */
    public static void changeColorRecentAppsTitle(ColorScheme scheme, Activity activity, Bitmap icon) {
        String label = activity.getApplicationInfo().loadLabel(activity.getPackageManager()).toString();
        activity.setTaskDescription(new ActivityManager.TaskDescription(label, icon, scheme.getMainColor()));
    }

    /** Shows a dialog with an optional title and up to two buttons; a null text leaves its button out. */
    public static void showMessageDialog(Context context, String title, String message, String positiveText,
                                         String negativeText, DialogInterface.OnClickListener positiveListener,
                                         DialogInterface.OnClickListener negativeListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(title).setMessage(message);
        if (positiveText != null) {
            builder.setPositiveButton(positiveText, positiveListener);
        }
        if (negativeText != null) {
            builder.setNegativeButton(negativeText, negativeListener);
        }
        builder.show();
    }

    public static void hideKeyBorad(Activity activity, View view) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean checkInternetConnection(Context context) {
        return NetworkStateReceiver.isHasInternetConnection(context);
    }

    public static String GenerateID() {
        return UUID.randomUUID().toString();
    }
}
