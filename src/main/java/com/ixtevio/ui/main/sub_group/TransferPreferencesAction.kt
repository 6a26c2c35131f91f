/*
 * Receives loaded transfer preferences, stores non-null ones on the activity, and always notifies
 * the activity on the UI thread afterwards.
 */
package com.ixtevio.ui.main.sub_group

import com.ixtevio.ui.main_menu.transferpreferences.model.TransferPreferences

import io.reactivex.functions.Consumer

internal class TransferPreferencesAction<T>(internal val activity: SubGroupTransferActivity) : Consumer<TransferPreferences> {
    override fun accept(transferPreferences: TransferPreferences?) {
        if (transferPreferences != null) {
            activity.transferPreferences = transferPreferences
            // A non-empty destination shoebox needs nothing more, while a null or empty one
            // triggers a lookup of the default shoebox.
            if (activity.transferPreferences!!.destinationShoebox != null && !activity.transferPreferences!!.destinationShoebox.isEmpty())
                Unit
            else
                activity.getDefaultShoebox()
        }
        // Posted even when the preferences are null, so the activity is notified in every case.
        activity.runOnUiThread(TransferPreferencesLoadedRunnable(this))
    }
}
