/*
 * On click, shows loading, requests the selected item's folder contents on an IO thread, and
 * routes the result to the success, error and complete handlers on the main thread.
 */
package com.ixtevio.ui.main.sub_group

import android.view.View

import com.ixtevio.kwiltkit.domain.ShoeboxExplorerService

import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

internal class ShoeboxFolderClickListener(
        val activity: SubGroupNewActivity
) : View.OnClickListener {

    override fun onClick(view: View) {
        activity.loading(true)
        // Both activity fields must be non-null at click time; the !! asserts throw otherwise.
        ShoeboxExplorerService()
                .getShoeboxFolderFiles(
                        activity.indexItemSelectedOption!!.idShoeboxFile,
                        activity.mediaSourceShoeBox!!.session)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        ShoeboxExplorerSuccessHandler(this),
                        ShoeboxExplorerErrorHandler(this),
                        ShoeboxExplorerCompleteAction)

        // Closes the option dialog right after starting the request, without waiting for the
        // response.
        activity.handleDialogOption(false)
    }
}
