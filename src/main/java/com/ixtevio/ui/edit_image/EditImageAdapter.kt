/*
 * Feeds a ViewPager with one EditImageFragment per IndexItem and keeps a list of instantiated
 * fragments, indexed by page position. Changes to panel visibility, visible section and current
 * position are broadcast to every fragment in that list. Items change through setIndexItems,
 * addIndexItems and removeIndexItem, and each of these calls notifyDataSetChanged; the pager then
 * asks getItemPosition whether each existing fragment is kept. The info-panel state is stored in
 * DataManager, and visibleSection is cached here so that pages created later start in the same
 * state.
 */
package com.ixtevio.ui.edit_image

import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.PagerAdapter

import com.ixtevio.kwiltkit.Helper.DataManager
import com.ixtevio.kwiltkit.index.IndexItem

import me.relex.photodraweeview.OnPhotoTapListener

import timber.log.Timber

class EditImageAdapter(private val photoTapListener: OnPhotoTapListener,  fm: FragmentManager) : FragmentStatePagerAdapter(fm) {

    /**
     * This is set only by updateInformation.
     */
    private var currentPosition = 0
    override fun getItem(position: Int): Fragment {
        // Only the page at selectedPosition is created with the selected flag. The adapter itself
        // and the page position are also handed to the fragment.
        return EditImageFragment.newInstance(indexItems[position], position == selectedPosition, photoTapListener, this, position)
    }

    var selectedPosition = 0
    var visibleSection = 0
    var indexItems = arrayListOf<IndexItem>()
    var fragments = arrayListOf<EditImageFragment?>()

    override fun getItemPosition(obj: Any): Int{
        ((obj as? EditImageFragment)?.let { fragments.indexOf(it) } ?: -1).run {
            return if(this == -1){
                PagerAdapter.POSITION_NONE
            }else{
                this
            }
        }
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val fragment = super.instantiateItem(container, position) as Fragment
        // Pads the list with nulls so it can be indexed by position. If position 3 is instantiated
        // first, slots 0 to 2 stay null, and the broadcast loops skip them.
        while (this.fragments.size <= position) { this.fragments.add(null) }
        this.fragments[position] = fragment as EditImageFragment
        // This runs on every instantiation, including restored fragments, so a page created after
        // a toggle matches the current state.
        fragment.setInfoVisible(DataManager.isInfoVisible())
        fragment.setVisibleSection(visibleSection)
        return fragment
    }
    override fun getCount(): Int {
        return indexItems.size
    }

    fun setIndexItems(indexItems: List<IndexItem>, selectedPosition: Int){
        // The list is copied, so later add and remove calls do not touch the caller's list.
        this.indexItems = ArrayList(indexItems)
        this.selectedPosition = selectedPosition
        notifyDataSetChanged()
    }

    fun getIndexItems(): List<IndexItem> = indexItems

    fun removeIndexItem(itemId: Long){

        val index = indexItems.indexOf(IndexItem(itemId))
        // Both the lookup and the removal use a fresh IndexItem(itemId), so they find an entry
        // only if IndexItem equality matches on that id. The fragment slot is dropped first so
        // both lists stay aligned by position; an unknown id gives -1, and nothing is removed.
        if (index in fragments.indices) fragments.removeAt(index)
        val isRemove = indexItems.remove(IndexItem(itemId))
        Timber.d(""+itemId+" - "+currentPosition+" - "+isRemove)
        notifyDataSetChanged()
    }

    fun resetData(){
        notifyDataSetChanged()
    }

    fun addIndexItems(indexItems: List<IndexItem>){
        this.indexItems.addAll(ArrayList(indexItems))
        notifyDataSetChanged()
    }

    fun getlistFragment(): List<EditImageFragment?> = fragments

    fun getCurrentPosition() = currentPosition

    fun handleBackPress(position: Int): Boolean {
        val result = DataManager.isInfoVisible()
        // If the info panel is open, it is closed and true is returned, meaning the back press was
        // consumed. Otherwise false is returned.
        if (DataManager.isInfoVisible()) {
            setInfoVisible(!DataManager.isInfoVisible())
        }
        return result
    }

    /**
     * Set current visible state of information panel
     */
    fun setInfoVisible(visible: Boolean) {
        DataManager.setInfoVisible(visible)
        fragments.forEach{
            it?.setInfoVisible(visible)
        }
    }

    fun setCheckImage(){
        fragments.forEach {
            it?.checkShowImage()
        }
    }

    fun updateInformation(position: Int){
        // The new position is stored, then every tracked fragment receives it together with the
        // current panel state.
        currentPosition = position
        fragments.forEach {
            it?.checkShowInformation(DataManager.isInfoVisible(), position)
        }
    }

    fun onSectionExpanded(sectionVisibleIndex: Int){
        visibleSection = sectionVisibleIndex
        fragments.forEach {
            it?.setVisibleSection(sectionVisibleIndex)
        }
    }
}
