/*
 * Takes a list of index items, puts it into the activity's adapter, and then sets up a listener
 * that rebuilds the subscription when bus events arrive. The adapter shows check marks only in
 * edit mode. Collection entries at the head of the list are reordered so that Camera and Download
 * come first. Any earlier listener stored in activity.subscription is dropped before the new one
 * replaces it. Each event the new listener passes on reaches ResubscribeAction.
 */
package com.ixtevio.ui.main.sub_group

import android.view.View

import com.ixtevio.kwiltkit.config.Preferences
import com.ixtevio.kwiltkit.domain.events.RxBus
import com.ixtevio.kwiltkit.index.IndexItem
import com.ixtevio.kwiltkit.views.KwiltTextView
import com.ixtevio.kwiltkit.views.recyclerview_fastscroll.views.FastScrollRecyclerView
import com.ixtevio.sample.R

import java.util.Collections
import java.util.concurrent.TimeUnit

import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Action1
import rx.schedulers.Schedulers

internal class AttachIndexItemsConsumer internal constructor(internal val activity: SubGroupTransferActivity) : Action1<List<IndexItem>> {
    @Throws(Exception::class)
    override fun call(indexItems: List<IndexItem>) {
        val adapterKeyView=activity.adapterKeyView
        if (adapterKeyView!=null){
            // Check marks are shown only while the cancel view is visible, which is taken as being
            // in edit mode.
            val isInEdit=activity.findViewById<KwiltTextView>(R.id.tv_cancel_curved).visibility== View.VISIBLE
            adapterKeyView.setShowCheck(isInEdit)
        }

        if (indexItems.size != 0) {
            val filteredCameraDownlaod=ArrayList<IndexItem>()
            val filterOtherFolders=ArrayList<IndexItem>()
            // Leading collections are split into Camera/Download and other folders, each sorted by title
            for (i in indexItems) {
                if (i.isCollection) {
                    if (i.title =="Camera" || i.title =="Download") {
                        filteredCameraDownlaod.add(i)
                        if (filteredCameraDownlaod.size>1)
                            Collections.sort(filteredCameraDownlaod,CameraDownloadTitleComparator())
                    }
                    else{
                        filterOtherFolders.add(i)
                        if (filterOtherFolders.size>1)
                            Collections.sort(filterOtherFolders,OtherTitleComparator())
                    }

                } else {
                    // The loop stops at the first non-collection, so only the run of collections
                    // at the head of the list is examined.
                    break
                }
            }
            if (filteredCameraDownlaod.isNotEmpty() || filterOtherFolders.isNotEmpty()){
                // Appending at the current size puts the other folders after Camera/Download,
                // giving for example [Camera, Download, Album, Trips], and only this merged list
                // reaches the adapter.
                filteredCameraDownlaod.addAll(filteredCameraDownlaod.size, filterOtherFolders)
                activity.adapterKeyView?.setIndexItems(filteredCameraDownlaod)
            }
            else{
                activity.adapterKeyView?.setIndexItems(indexItems)
            }
            // The toolbar colour is applied only when the adapter is not showing all folders and
            // list view is preferred.
            if (activity.adapterKeyView?.isShowAllFolder == false)
                if (Preferences.getInstance().showListView)
                    activity.findViewById<FastScrollRecyclerView>(R.id.photo_recycler_view).setBackgroundColor(activity.resources.getColor(R.color.color_bg_toolbar))
        } else {
            activity.adapterKeyView?.clearItems()
        }

        if (activity.subscription != null && activity.subscription?.isUnsubscribed == false) {
            activity.subscription?.unsubscribe()
            activity.subscription = null
        }
        // The first bus event triggers a rebuild at once. Later events pass through skip(1) and a
        // 4-second debounce, so a burst of events yields one rebuild after four quiet seconds.
        activity.subscription = Observable.concat<Any>(RxBus.getInstance().toObserverable().first(), RxBus.getInstance().toObserverable().skip(1).debounce(4, TimeUnit.SECONDS))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(ResubscribeAction(this))
    }
}
