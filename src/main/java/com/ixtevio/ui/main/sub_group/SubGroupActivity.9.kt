package com.ixtevio.ui.main.sub_group

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.net.Uri
import android.view.View
import android.view.animation.AnticipateInterpolator
import androidx.appcompat.app.AlertDialog
import com.ixtevio.kwiltkit.lifecycle.LifecycleListener
import com.ixtevio.kwiltkit.views.ItemSelectionListener
import com.ixtevio.kwiltkit.views.KeyViewAdapter
import com.ixtevio.kwiltkit.views.ShareCallBack
import com.ixtevio.kwiltkit.views.ShareOperation
import com.ixtevio.sample.R
import com.ixtevio.ui.main.base.BaseSettingsDrawerActivity
import com.ixtevio.utils.convertDrawableToColor
import java.util.Date
import rx.Emitter
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

// This excerpt holds the menu, button-state and share handling of SubGroupActivity.
// Members used here but declared in other parts of the class:
//   fun loadedMediaCallback(uri: Uri)
//   private fun createHideItemAnimator(item: View): Animator
//   private fun showMenu()
//   private fun enableView(view: View)
class SubGroupActivity : BaseSettingsDrawerActivity(), LifecycleListener, ItemSelectionListener,
        ShareCallBack, KeyViewAdapter.BindAnimationListener {

    /**
     * Index of the current tab, read by changeTabButtonBackground. It starts at 0, which is
     * mosaic.
     */
    private var selectedIndexFab: Int = 0

    private fun shareSelectedImage(imageUrl: String, isVideo: Boolean, mimeType: String, selectionCriteria: Int) {
        // The block runs on the io scheduler because of subscribeOn, and the Uri is delivered to
        // loadedMediaCallback on the main thread.
        Observable.create({ emitter: Emitter<Uri> ->
            try {
                // The name embeds the current time in milliseconds, so shares made in different
                // milliseconds get different file names.
                val fileName = String.format("kwilt_shared_image%s.jpg", Date().time.toString())
                val uri: Uri? = ShareOperation.saveImageFile(this@SubGroupActivity, fileName, imageUrl, null, isVideo, mimeType, selectionCriteria, file_conversion_percent)
                // A null Uri emits nothing, so loadedMediaCallback is not called for that share.
                if (uri != null) emitter.onNext(uri)
            } catch (e: Exception) {
                loading(false)
                AlertDialog.Builder(this@SubGroupActivity)
                        .setMessage(R.string.problem_when_share)
                        .setPositiveButton(R.string.done, null)
                        .setCancelable(true)
                        .show()
                e.printStackTrace()
            }
        }, Emitter.BackpressureMode.BUFFER)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ uri: Uri -> loadedMediaCallback(uri) }, { error: Throwable -> error.printStackTrace() })
    }

    private fun cancelDialog() {
        // Hides both the dialog layout and the size dialog layout in one call.
        dialog_layout.visibility = View.GONE
        size_dialog_layout.visibility = View.GONE
    }

    private fun cancelProgressView() {
        progress_dialog_layout.visibility = View.GONE
    }

    /**
     * Any state other than VISIBLE, including INVISIBLE and GONE, is treated as hidden and opens
     * the menu.
     */
    private fun onFabClick() {
        if (menu_layout.visibility == View.VISIBLE) {
            hideMenu()
        } else {
            showMenu()
        }
    }

    /**
     * Maps selectedIndexFab to a tab: 0 mosaic, 1 timeline, 2 location, 3 source, 4 search. Any
     * other value leaves every background unchanged.
     */
    private fun changeTabButtonBackground() {
        if (selectedIndexFab == 0) {
            // With the menu open, the fab and the matching tab button get the "selected" drawable
            // and the other four get "off". With it closed, only the fab changes.
            if (menu_layout.visibility == View.VISIBLE) {
                fab.background = resources.getDrawable(R.drawable.button_mosaic_selected)
                timeline_fab_btn.background = resources.getDrawable(R.drawable.button_timeline_off)
                mosaic_fab_btn.background = resources.getDrawable(R.drawable.button_mosaic_selected)
                location_fab_btn.background = resources.getDrawable(R.drawable.button_location_off)
                source_fab_btn.background = resources.getDrawable(R.drawable.button_source_off)
                search_fab_btn.background = resources.getDrawable(R.drawable.button_search_off)

            } else {
                fab.background = resources.getDrawable(R.drawable.button_mosaic_on)
            }
        } else if (selectedIndexFab == 1) {
            if (menu_layout.visibility == View.VISIBLE) {
                fab.background = resources.getDrawable(R.drawable.button_timeline_selected)
                location_fab_btn.background = resources.getDrawable(R.drawable.button_location_off)
                timeline_fab_btn.background = resources.getDrawable(R.drawable.button_timeline_selected)
                mosaic_fab_btn.background = resources.getDrawable(R.drawable.button_mosaic_off)
                source_fab_btn.background = resources.getDrawable(R.drawable.button_source_off)
                search_fab_btn.background = resources.getDrawable(R.drawable.button_search_off)
            } else {
                fab.background = resources.getDrawable(R.drawable.button_timeline_on)
            }
        } else if (selectedIndexFab == 2) {
            if (menu_layout.visibility == View.VISIBLE) {
                fab.background = resources.getDrawable(R.drawable.button_location_selected)
                source_fab_btn.background = resources.getDrawable(R.drawable.button_source_off)
                location_fab_btn.background = resources.getDrawable(R.drawable.button_location_selected)
                timeline_fab_btn.background = resources.getDrawable(R.drawable.button_timeline_off)
                mosaic_fab_btn.background = resources.getDrawable(R.drawable.button_mosaic_off)
                search_fab_btn.background = resources.getDrawable(R.drawable.button_search_off)

            } else {
                fab.background = resources.getDrawable(R.drawable.button_location_on)
            }
        } else if (selectedIndexFab == 3) {
            if (menu_layout.visibility == View.VISIBLE) {
                fab.background = resources.getDrawable(R.drawable.button_source_selected)
                source_fab_btn.background = resources.getDrawable(R.drawable.button_source_selected)
                location_fab_btn.background = resources.getDrawable(R.drawable.button_location_off)
                timeline_fab_btn.background = resources.getDrawable(R.drawable.button_timeline_off)
                mosaic_fab_btn.background = resources.getDrawable(R.drawable.button_mosaic_off)
                search_fab_btn.background = resources.getDrawable(R.drawable.button_search_off)

            } else {
                fab.background = resources.getDrawable(R.drawable.button_source_on)
            }
        } else if (selectedIndexFab == 4) {

            if (menu_layout.visibility == View.VISIBLE) {
                fab.background = resources.getDrawable(R.drawable.button_search_selected)
                search_fab_btn.background = resources.getDrawable(R.drawable.button_search_selected)
                source_fab_btn.background = resources.getDrawable(R.drawable.button_source_off)
                location_fab_btn.background = resources.getDrawable(R.drawable.button_location_off)
                timeline_fab_btn.background = resources.getDrawable(R.drawable.button_timeline_off)
                mosaic_fab_btn.background = resources.getDrawable(R.drawable.button_mosaic_off)
            } else {
                fab.background = resources.getDrawable(R.drawable.button_search_on)
            }
        }
    }

    private fun hideMenu() {
        val animList = ArrayList<Animator>()
        // Collects one hide animator per arc_layout child, from the last child to the first.
        for (i in arc_layout.childCount - 1 downTo 0) {
            val item = arc_layout.getChildAt(i)
            val anim = createHideItemAnimator(item)
            animList.add(anim)
        }

        val animatorSet = AnimatorSet()
        // All item animators share this 400 ms duration and start together. The anticipate
        // interpolator pulls each item back briefly before it moves out.
        animatorSet.duration = 400
        animatorSet.interpolator = AnticipateInterpolator()
        animatorSet.playTogether(animList)
        animatorSet.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                super.onAnimationEnd(animation)
                // The menu is hidden only when the animation ends, so the items stay visible while
                // they animate out. INVISIBLE still counts as hidden for onFabClick.
                menu_layout.visibility = View.INVISIBLE
                // This runs after the visibility change above, so it takes the hidden branch and
                // sets only the fab to the "on" drawable.
                changeTabButtonBackground()
                camera.background = convertDrawableToColor(camera.background, resources.getColor(R.color.color_white))
                setting.background = convertDrawableToColor(setting.background, resources.getColor(R.color.color_white))
                cancel_tv.setTextColor(resources.getColor(R.color.color_white))
                txt_title.setTextColor(resources.getColor(R.color.color_white))
                // Re-enables the header controls once the menu is gone.
                enableView(camera)
                enableView(setting)
                enableView(cancel_tv)
                enableView(txt_title)
            }
        })
        animatorSet.start()
    }
}
