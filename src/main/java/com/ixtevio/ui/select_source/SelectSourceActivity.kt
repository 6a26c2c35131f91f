/*
 * Shows a list of photo stream sources that the user can toggle, filled once when the activity is
 * created. GetPhotoStreamViewItems runs on the io scheduler. The result keeps only local or bound
 * PhotoStreamItem entries, each taking its enabled flag from a matching entry in
 * DataManager.listPhotoStreamItemFailed, and reaches a SourceAdapter on the main thread. The
 * subscription is kept so onDestroy can drop it, and the done button only finishes the activity.
 */
package com.ixtevio.ui.select_source

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.ixtevio.kwiltkit.Helper.DataManager
import com.ixtevio.kwiltkit.domain.GetPhotoStreamViewItems
import com.ixtevio.kwiltkit.domain.PhotoStreamItem
import com.ixtevio.sample.R
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import timber.log.Timber

class SelectSourceActivity : AppCompatActivity() {
    /**
     * Built with isNew false, so a tap in this adapter enables or disables the stream itself.
     */
    private val adapter = SourceAdapter(this, false)
    private var subscription: Subscription? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_source)
        Timber.d("CREATE")
        findViewById<RecyclerView>(R.id.recycler_view).adapter = adapter
        findViewById<TextView>(R.id.button_done).setOnClickListener { finish() }
        window.setTitle(null)
        // The loading and filtering run off the main thread, and the adapter is touched only after
        // observeOn switches back.
        subscription = GetPhotoStreamViewItems().execute(true, 0)
                .map { list: List<*> ->
                    val checkedItems = ArrayList<PhotoStreamItem>()
                    for (i in list.indices) {
                        val o = list[i]
                        // Entries that are not PhotoStreamItem are dropped, as are items that are
                        // neither local nor bound.
                        if (o is PhotoStreamItem) {
                            if (o.isLocalSource || o.isBound) {
                                // take over the enabled state kept for a source that failed before
                                val indexOf = DataManager.listPhotoStreamItemFailed.indexOf(o)
                                if (indexOf != -1) {
                                    val oldSource = DataManager.listPhotoStreamItemFailed[indexOf]
                                    // indexOf matches by equals, so the media source ids are
                                    // compared again before the stored flag is copied. A matched
                                    // entry is removed, so later loads no longer find it.
                                    if (oldSource.getMediaSource().getId() == o.getMediaSource().getId()) {
                                        o.getMediaSource().setEnabled(DataManager.listPhotoStreamItemFailed[indexOf].getMediaSource().isEnabled())
                                        DataManager.listPhotoStreamItemFailed.removeAt(indexOf)
                                    }
                                }
                                checkedItems.add(o)
                            }
                        }
                    }
                    checkedItems
                }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ list -> adapter.setItems(list) }, { e -> e.printStackTrace() })
    }

    override fun onDestroy() {
        // Unsubscribing keeps a late result from reaching the adapter after the activity is gone.
        subscription?.unsubscribe()
        super.onDestroy()
    }

}
