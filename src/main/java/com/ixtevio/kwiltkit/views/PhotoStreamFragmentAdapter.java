/*
 * Supplies a fixed eight pages to a ViewPager, each a PhotoStreamFragment created for its
 * position, with no page titles. It also keeps a position-to-fragment map that follows the pager's
 * instantiate and destroy calls, so callers can reach the live fragment of a page.
 */
package com.ixtevio.kwiltkit.views;

import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

public class PhotoStreamFragmentAdapter extends FragmentPagerAdapter {
    /**
     * Holds only the fragments currently instantiated, keyed by page position.
     */
    SparseArray<PhotoStreamFragment> registeredFragments = new SparseArray<>();

    public PhotoStreamFragmentAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public int getCount() {
        return 8;
    }

    @Override
    public Fragment getItem(int position) {
        return PhotoStreamFragment.newInstance(position);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return null;
    }

    /**
     * Called both for newly created fragments and for ones the FragmentManager restores, so every
     * live page gets registered.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        PhotoStreamFragment fragment = (PhotoStreamFragment) super.instantiateItem(container, position);
        registeredFragments.put(position, fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        registeredFragments.remove(position);
        super.destroyItem(container, position, object);
    }

    public SparseArray<PhotoStreamFragment> getListregisteredFragment() {
        return registeredFragments;
    }

    /**
     * Returns null for a page that is not currently instantiated.
     */
    public PhotoStreamFragment getRegisteredFragment(int position) {
        return registeredFragments.get(position);
    }
}
