package com.ixtevio.ui.main.sub_group

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.os.Handler
import android.view.View
import android.view.animation.AnticipateInterpolator
import android.widget.AdapterView
import android.widget.ArrayAdapter
import androidx.core.view.GravityCompat
import com.ixtevio.kwiltkit.config.Preferences
import com.ixtevio.kwiltkit.domain.GetPhotoStreamViewItems
import com.ixtevio.kwiltkit.domain.PhotoStreamItem
import com.ixtevio.kwiltkit.lifecycle.LifecycleListener
import com.ixtevio.kwiltkit.views.ItemSelectionListener
import com.ixtevio.kwiltkit.views.KeyViewAdapter
import com.ixtevio.kwiltkit.views.ShareCallBack
import com.ixtevio.sample.R
import com.ixtevio.services.ProgressRequestBody
import com.ixtevio.ui.main.base.BaseSettingsDrawerActivity
import com.ixtevio.ui.select_source.SourceAdapter
import com.ixtevio.ui.top_sheet.TopSheetBehavior
import com.ixtevio.utils.convertDrawableToColor
import kotlinx.android.synthetic.main.activity_sub_group_new.*
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class SubGroupNewActivity : BaseSettingsDrawerActivity(), LifecycleListener,
        ItemSelectionListener, ShareCallBack, KeyViewAdapter.BindAnimationListener,
        ProgressRequestBody.UploadCallbacks, DeletionProcessor.DeletionParent {
    private lateinit var topSheetBehavior: TopSheetBehavior<View>
    /**
     * The defaults are replaced from Preferences in initViewSetting.
     */
    private var sortBy = "az"
    private var numberColumn: Int = 1
    private var showListView = false
    private val adapterSources = SourceAdapter(this, true)
    private var isEnableSortBy = false
    private var selectedIndexFab = 0
    /**
     * This map is keyed by a Long per item and is emptied whenever the settings view is set up.
     */
    private var listPhotoStreamItemSelected: HashMap<Long, PhotoStreamItem> = HashMap()

    private fun hideMenu() {
        // The overlay over the toolbar is removed before the animation starts.
        layout_disable_toolbar.visibility = View.GONE
        val mAnimators = ArrayList<Animator>()
        val mAnimatorSheetGroup = AnimatorSet()
        mAnimatorSheetGroup.duration = 400
        mAnimatorSheetGroup.interpolator = AnticipateInterpolator()
        mAnimatorSheetGroup.playTogether(mAnimators)
        // When the set ends, the toolbar icons and texts are tinted white and their views are
        // enabled again.
        mAnimatorSheetGroup.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                super.onAnimationEnd(animation)
                camera.background = convertDrawableToColor(camera.background, resources.getColor(R.color.color_white))
                setting.background = convertDrawableToColor(setting.background, resources.getColor(R.color.color_white))
                tv_cancel_curved.setTextColor(resources.getColor(R.color.color_white))
                txt_title_curved.setTextColor(resources.getColor(R.color.color_white))
                enableView(camera)
                enableView(setting)
                enableView(tv_cancel_curved)
                enableView(txt_title_curved)
            }
        })

        mAnimatorSheetGroup.start()
    }

    private fun drawerClick() {
        // This toggles the drawer on the end side, opening it when closed and closing it when
        // open.
        if (drawer_layout.isDrawerOpen(GravityCompat.END)) {
            drawer_layout.closeDrawers()
        } else {
            drawer_layout.openDrawer(GravityCompat.END)
        }
    }

    /**
     * The 500 ms delay outlasts the 400 ms hide animation, so the tab changes about 100 ms after
     * the menu has finished hiding.
     */
    fun fabButtonClick(position: Int) {
        hideMenu()
        Handler().postDelayed({
            selectedIndexFab = position
            changeTabSelection(selectedIndexFab)
        }, 500)
    }

    /**
     * Passing true disables both buttons and swaps in their disabled icons. Passing false restores
     * them.
     */
    private fun disableButtonsToolbar(isDisable: Boolean) {
        btn_add_curved.isEnabled = !isDisable
        btn_check_curved.isEnabled = !isDisable
        btn_check_curved.setImageResource(if (isDisable) R.drawable.ic_check_disable else R.drawable.ic_selected_new)
        btn_add_curved.setImageResource(if (isDisable) R.drawable.ic_add_disable else R.drawable.ic_add)
    }

    private fun initViewSetting() {
        showListView = Preferences.getInstance().getShowListView()
        numberColumn = Preferences.getInstance().getColumnNumber()
        sortBy = Preferences.getInstance().getSortBy()
        // The selection is dropped each time the settings view is set up. Check mode is left only
        // if its cancel control is showing.
        listPhotoStreamItemSelected.clear()
        if (tv_cancel_curved.visibility == View.VISIBLE) setupUncheck()
        // The add and check buttons stay disabled while the settings sheet is open. State 4
        // re-enables them.
        disableButtonsToolbar(true)
        showListColumn(showListView)
        checkListView(Preferences.getInstance().getShowListView())
        checkNumberColumns(Preferences.getInstance().getColumnNumber())
        handleViewSortBy()
        getListMediaSource()
    }

    private fun handleViewSortBy() {
        // These codes map to spinner positions in the order the labels are added in
        // initSpinnerSortby, so both must change together. An unknown code leaves the spinner
        // where it was.
        when (Preferences.getInstance().getSortBy()) {
            "az" -> sp_sort_by.setSelection(0)
            "za" -> sp_sort_by.setSelection(1)
            "nd" -> sp_sort_by.setSelection(2)
            "od" -> sp_sort_by.setSelection(3)
        }
    }

    private fun getListMediaSource() {
        GetPhotoStreamViewItems().execute(true, 0)
                .map { ArrayList(it) }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // Selections are cleared before the new items are set, so no selection refers
                    // to an item from the previous list. On error, the adapter keeps its current
                    // items.
                    adapterSources.getSelectedItems().clear()
                    adapterSources.setItems(it)
                }, { it.printStackTrace() })
    }

    private fun checkListView(isChecked: Boolean) {
        // The list and thumbnail options are exclusive: true checks the list option and unchecks
        // the thumbnail option, and false does the reverse.
        showListView = isChecked
        showListColumn(showListView)
        iv_check_list_view.setImageResource(if (isChecked) R.drawable.ic_checkbox_on else ly.kite.R.drawable.ic_check_off)
        iv_check_thumbnails_view.setImageResource(if (isChecked) ly.kite.R.drawable.ic_check_off else R.drawable.ic_checkbox_on)
        txt_check_list_view.setTextColor(resources.getColor(if (isChecked) R.color.color_white else R.color.color_text_gray))
        txt_check_thumbnail_view.setTextColor(resources.getColor(if (isChecked) R.color.color_text_gray else R.color.color_white))
    }

    private fun checkNumberColumns(numberColumns: Int) {
        numberColumn = numberColumns
        // Exactly one of the five column options is shown as checked. A value outside 1..5 is
        // still stored in numberColumn, but every checkbox keeps its previous look.
        when (numberColumns) {
            1 -> {
                checkNumberColumn1(true)
                checkNumberColumn2(false)
                checkNumberColumn3(false)
                checkNumberColumn4(false)
                checkNumberColumn5(false)
            }
            2 -> {
                checkNumberColumn1(false)
                checkNumberColumn2(true)
                checkNumberColumn3(false)
                checkNumberColumn4(false)
                checkNumberColumn5(false)
            }
            3 -> {
                checkNumberColumn1(false)
                checkNumberColumn2(false)
                checkNumberColumn3(true)
                checkNumberColumn4(false)
                checkNumberColumn5(false)
            }
            4 -> {
                checkNumberColumn1(false)
                checkNumberColumn2(false)
                checkNumberColumn3(false)
                checkNumberColumn4(true)
                checkNumberColumn5(false)
            }
            5 -> {
                checkNumberColumn1(false)
                checkNumberColumn2(false)
                checkNumberColumn3(false)
                checkNumberColumn4(false)
                checkNumberColumn5(true)
            }
        }
    }

    private fun checkNumberColumn1(isChecked: Boolean) {
        iv_check_column_1.setImageResource(if (isChecked) R.drawable.ic_checkbox_on else ly.kite.R.drawable.ic_check_off)
        txt_check_column_1.setTextColor(resources.getColor(if (isChecked) R.color.color_white else R.color.color_text_gray))
    }

    private fun checkNumberColumn2(isChecked: Boolean) {
        iv_check_column_2.setImageResource(if (isChecked) R.drawable.ic_checkbox_on else ly.kite.R.drawable.ic_check_off)
        txt_check_column_2.setTextColor(resources.getColor(if (isChecked) R.color.color_white else R.color.color_text_gray))
    }

    private fun checkNumberColumn3(isChecked: Boolean) {
        iv_check_column_3.setImageResource(if (isChecked) R.drawable.ic_checkbox_on else ly.kite.R.drawable.ic_check_off)
        txt_check_column_3.setTextColor(resources.getColor(if (isChecked) R.color.color_white else R.color.color_text_gray))
    }

    private fun checkNumberColumn4(isChecked: Boolean) {
        iv_check_column_4.setImageResource(if (isChecked) R.drawable.ic_checkbox_on else ly.kite.R.drawable.ic_check_off)
        txt_check_column_4.setTextColor(resources.getColor(if (isChecked) R.color.color_white else R.color.color_text_gray))
    }

    private fun checkNumberColumn5(isChecked: Boolean) {
        iv_check_column_5.setImageResource(if (isChecked) R.drawable.ic_checkbox_on else ly.kite.R.drawable.ic_check_off)
        txt_check_column_5.setTextColor(resources.getColor(if (isChecked) R.color.color_white else R.color.color_text_gray))
    }

    private fun initTopSheet() {
        // The sheet callback is attached before the spinner and the other controls are wired up.
        topSheetBehavior = TopSheetBehavior.from(top_sheet)
        topSheetBehavior.setTopSheetCallback(object : TopSheetBehavior.TopSheetCallback {
            override fun onStateChanged(bottomSheet: View, newState: Int) {
                when (newState) {
                    // The isEnableSortBy flag makes initViewSetting run only on the first entry
                    // into state 3. Further state-3 callbacks skip it until state 4 clears the
                    // flag.
                    3 -> {
                        if (!isEnableSortBy) {
                            isEnableSortBy = true
                            initViewSetting()
                        }
                        layout_bottom_setting_view.visibility = View.VISIBLE
                    }
                    1 -> layout_bottom_setting_view.visibility = View.INVISIBLE

                    // Clearing the flag here lets the next state 3 reload the settings. This also
                    // re-enables the toolbar buttons that initViewSetting disabled.
                    4 -> {
                        isEnableSortBy = false
                        disableButtonsToolbar(false)
                    }
                }
            }

            override fun onSlide(bottomSheet: View, slideOffset: Float) {}
        })
        initSpinnerSortby()
        initListResource()
        handleGroupCheckbox()
        handleClickButtons()
    }

    private fun initSpinnerSortby() {
        // The label order fixes the position passed to selectSortBy: 0 az, 1 za, 2 newest, 3
        // oldest. It must match the code-to-position mapping in handleViewSortBy.
        val origins: MutableList<String> = ArrayList()
        origins.add(resources.getString(R.string.sort_by_az))
        origins.add(resources.getString(R.string.sort_by_za))
        origins.add(resources.getString(R.string.sort_by_newest_day))
        origins.add(resources.getString(R.string.sort_by_oldest_day))
        val dataAdapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, origins)
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        sp_sort_by.adapter = dataAdapter
        sp_sort_by.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, l: Long) {
                selectSortBy(position)
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
    }

}
