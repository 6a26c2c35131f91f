/*
 * Hosts a pager of photo-stream fragments, reports each selected page's source label to a
 * listener, and passes theme, layout and lifecycle calls to every fragment the adapter has
 * registered. initialize must run before any other method, because it creates the adapter and
 * attaches the page listener. The static activeFragment subject holds the current page index while
 * resumed and -1 while paused. A rightward drag of more than 250 pixels is reported through
 * OnSwipeOutListener.
 */
package com.ixtevio.kwiltkit.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.ixtevio.kwiltkit.index.IndexItem;
import com.ixtevio.kwiltkit.views.styles.ColorSchemeManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import rx.subjects.BehaviorSubject;

public class KwiltView extends ViewPager {
    OnSwipeOutListener mListener;
    /**
     * Starts at -1, meaning no page is active. As a BehaviorSubject it replays the latest index to
     * each new subscriber.
     */
    public static BehaviorSubject<Integer> activeFragment = BehaviorSubject.create(-1);
    public static BehaviorSubject<IndexItem> itemToRemove = BehaviorSubject.create();

    /**
     * X position of the last ACTION_DOWN, which both touch handlers share through
     * wasSwipeToRightEvent.
     */
    float downX;
    private KwiltWidgetView.SourceSelectedListener sourceSelectedListener;
    public PhotoStreamFragmentAdapter adapter;

    public KwiltView(Context context) {
        super(context);
    }

    public KwiltView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    public void initialize(KwiltWidgetView.SourceSelectedListener sourceSelectedListener, OnSwipeOutListener onSwipeOutListener){

        mListener = onSwipeOutListener;
        this.sourceSelectedListener = sourceSelectedListener;

        // Keeps up to six pages on each side alive, so fragments stay registered and the loops
        // below can reach more of them.
        setOffscreenPageLimit(6);
        // The context is cast to AppCompatActivity, so this view must be inflated inside one or
        // this line throws ClassCastException.
        adapter = new PhotoStreamFragmentAdapter(((AppCompatActivity) getContext()).getSupportFragmentManager());
        setAdapter(adapter);
        // Page 1 is selected and its label sent by hand because viewPageListener is only attached
        // afterwards and so does not see this selection.
        setCurrentItem(1, false);
        sourceSelectedListener.onSourceSelected("Kwilt", 1);
        addOnPageChangeListener(viewPageListener);
    }

    public void updateColorScheme(){
        setBackgroundColor(ColorSchemeManager.INSTANCE.getCurrentScheme(getContext()).getBackgroundColor());
        for(int i = 0; i < adapter.getCount(); i++){
            PhotoStreamFragment frag = adapter.getRegisteredFragment(i);
            // Fragments that are not registered come back null and are skipped, which is the same
            // check every loop here uses.
            if(frag != null){
                    frag.updateColorScheme();
            }
        }
    }

    public void onLoggedOut(){
        this.setCurrentItem(1, false);
    }

    public void onActivityReenter(int requestCode, int resultCode) {
        PhotoStreamFragment frag = adapter.getRegisteredFragment(getCurrentItem());
        if (frag != null) frag.onActivityReenter(requestCode, resultCode);
    }

    public void updateLayout(){
        for(int i = 0; i < adapter.getCount(); i++){
            PhotoStreamFragment frag = adapter.getRegisteredFragment(i);
            if(frag != null){
                // Calls the fragment's onResume directly to re-run its resume work outside the
                // normal lifecycle.
                frag.onResume();
            }
        }
    }

    public void onResumeData(){
        for(int i = 0; i < adapter.getCount(); i++){
            PhotoStreamFragment frag = adapter.getRegisteredFragment(i);
            if(frag != null){
                frag.onResumeData();
            }
        }
    }

    public void onResumeLoadSource(){
        for(int i = 0; i < adapter.getCount(); i++){
            PhotoStreamFragment frag = adapter.getRegisteredFragment(i);
            if(frag != null){
                frag.onResumeLoadSource();
            }
        }
    }

    public void notifyDataSetChanged() {
        PhotoStreamFragment frag = adapter.getRegisteredFragment(this.getCurrentItem());
        if (frag != null) frag.notifyDataSetChanged();
    }

    /**
     * Returns all index items of visible fragment
     */
    public List<IndexItem> getItems() {
        // Returns the fragment adapter's own list, not a copy, or an empty list when no fragment
        // is registered at the current position.
        PhotoStreamFragment frag = adapter.getRegisteredFragment(this.getCurrentItem());
        if (frag != null)
            return frag.adapter.indexItems;
        else
            return new ArrayList<>();
    }

    public void mapSharedElements(int requestCode, int resultCode, List<String> names, Map<String, View> sharedElements) {
        // Returns early only when no fragment at all is registered.
        if (adapter.getListregisteredFragment().size() == 0)
            return;
        PhotoStreamFragment frag = adapter.getRegisteredFragment(this.getCurrentItem());
        frag.mapSharedElements(requestCode, resultCode, names, sharedElements);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Returns false so this view never consumes the event. It only sends the swipe-out notice.
        if (wasSwipeToRightEvent(ev)) mListener.onSwipeOutAtStart();

        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning true on a swipe takes the gesture from the child views.
        boolean wasSwipeToRightEvent = wasSwipeToRightEvent(ev);

        if (wasSwipeToRightEvent) mListener.onSwipeOutAtStart();

        return wasSwipeToRightEvent;
    }

    private boolean wasSwipeToRightEvent(MotionEvent ev) {
        switch(ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                return false;
            case MotionEvent.ACTION_MOVE:
                // The down position minus the current position is negative for a rightward drag.
                // For example, down at 100 and a move to 400 gives -300, which passes. A move to
                // 300 gives -200, which does not. Every later move past the threshold returns true
                // again.
                if (downX - ev.getX() < -250) {
                    return true;
                }

        }
        return false;
    }

    ViewPager.OnPageChangeListener viewPageListener = new ViewPager.OnPageChangeListener(){
        @Override
        public void onPageScrolled(int position, float v, int i1) {

        }

        @Override
        public void onPageSelected(int position) {
            // The index is published for any position, but labels are sent only for 0–7. Pages 1
            // and 7 both report "Kwilt".
            activeFragment.onNext(position);
            switch(position){
                case 0:
                    sourceSelectedListener.onSourceSelected("Timeline", 0);
                    break;
                case 1:
                    sourceSelectedListener.onSourceSelected("Kwilt", 1);
                    break;
                case 2:
                    sourceSelectedListener.onSourceSelected("Location", 2);
                    break;
                case 3:
                    sourceSelectedListener.onSourceSelected("Media Sources", 3);
                    break;
                case 4:
                    sourceSelectedListener.onSourceSelected("Photos", 4);
                    break;
                case 5:
                    sourceSelectedListener.onSourceSelected("Videos", 5);
                    break;
                case 6:
                    sourceSelectedListener.onSourceSelected("Documents", 6);
                    break;
                case 7:
                    sourceSelectedListener.onSourceSelected("Kwilt", 7);
                    break;
            }
        }

        @Override
        public void onPageScrollStateChanged(int i) {

        }
    };
    public interface OnSwipeOutListener{
        void onSwipeOutAtStart();
    }

    public void onPause() {
        // Marks no page active while paused. onResume republishes the current index.
        activeFragment.onNext(-1);
    }

    public void onResume() {
        activeFragment.onNext(getCurrentItem());
        notifyDataSetChanged();
    }
}
