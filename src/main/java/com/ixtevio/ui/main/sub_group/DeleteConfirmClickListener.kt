/*
 * Handles the delete confirmation button. It closes the dialog, then streams each entry of the
 * data manager's printer image list through DeleteItemAction. It collects the entries into one
 * list for DeleteCompleteAction, and sends any error to DeleteErrorLogger.
 */
package com.ixtevio.ui.main.sub_group

import android.app.Dialog
import android.view.View
import com.ixtevio.kwiltkit.Helper.DataManager
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

internal class DeleteConfirmClickListener(val activity: SubGroupActivity, private val dialog: Dialog) : View.OnClickListener {
    override fun onClick(v: View?) {
        dialog.dismiss()
        Observable.from(DataManager.getListImagePrinter())
                .observeOn(Schedulers.io())
                .subscribeOn(AndroidSchedulers.mainThread())
                .doOnNext(DeleteItemAction(this))
                .toList().subscribe(DeleteCompleteAction(this), DeleteErrorLogger)
    }
}
