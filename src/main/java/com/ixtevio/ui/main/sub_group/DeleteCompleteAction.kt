/*
 * Runs once the delete stream has gathered every processed item into one list. It clears the
 * activity's selection on the UI thread by posting to the root layout, reloads local data, and
 * logs how many items were handled.
 */
package com.ixtevio.ui.main.sub_group

import android.widget.RelativeLayout
import com.ixtevio.kwiltkit.datasources.local.LocalDataSource
import com.ixtevio.kwiltkit.index.IndexItem
import com.ixtevio.sample.R
import rx.functions.Action1
import timber.log.Timber

internal class DeleteCompleteAction(private val owner: DeleteConfirmClickListener) : Action1<List<IndexItem>> {
    override fun call(t: List<IndexItem>) {
        val rootLayout = owner.activity.findViewById(R.id.root_layout) as RelativeLayout?
        rootLayout!!.post { owner.activity.removeSelection() }
        LocalDataSource.getInstance().loadDataLocal()
        Timber.d("items deleted: %d", t.size)
    }
}
