/*
 * Wraps a KwiltView, inflated from its own layout, in a RelativeLayout and forwards lifecycle,
 * data and selection calls to it. Both constructors run init, which inflates the layout and looks
 * up the inner view, so kwiltView is assigned before any method can be called. Per-page data calls
 * go through the adapter's registered fragments. A page without a registered fragment is skipped.
 */
package com.ixtevio.kwiltkit.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.ixtevio.kwiltkit.R;
import com.ixtevio.kwiltkit.index.IndexItem;

import java.util.List;
import java.util.Map;

public class KwiltWidgetView extends RelativeLayout {



    private KwiltView kwiltView;

    public void onLoggedOut(){
        kwiltView.onLoggedOut();
    }

    public void onActivityReenter(int resultCode, int position){
        kwiltView.onActivityReenter(resultCode, position);
    }
    /**
     * Asks the fragment registered at this pager position to attach its index-items subscription.
     */
    public void updateData(int currentItem){
        // A null result, when nothing is registered at this position, is skipped.
        PhotoStreamFragment f = kwiltView.adapter.getRegisteredFragment(currentItem);
        if(f != null) {
            f.attachIndexItemsSubscription();
        }
    }
    /**
     * Clears the data held by the fragment at this position, skipping positions without a
     * registered fragment.
     */
    public void resetData(int currentItem){
        PhotoStreamFragment f = kwiltView.adapter.getRegisteredFragment(currentItem);
        if(f != null) {
            f.resetData();
        }
    }
    public void onResumeData() {
        kwiltView.onResumeData();
    }
    public void onResumeLoadSource() {
        kwiltView.onResumeLoadSource();
    }
    public void notifyDataSetChanged(){
        kwiltView.notifyDataSetChanged();
    }

    public void mapSharedElements(int requestCode, int resultCode, List<String> names, Map<String, View> sharedElements){
        kwiltView.mapSharedElements(requestCode, resultCode, names, sharedElements);
    }

    public KwiltWidgetView(Context context) {
        super(context);
        init(context);
    }

    public KwiltWidgetView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context);
    }

    private void init(Context context){
        // Inflates with this view as parent so the layout's children are attached here and
        // kwilt_view can be found below.
        LayoutInflater.from(context).inflate(R.layout.kwilt_widget_view, this);
        kwiltView = (KwiltView) findViewById(R.id.kwilt_view);
    }

    public void updateLayout(){
        if (kwiltView != null ) {
            kwiltView.updateLayout();
        }
    }
    public void initialize(SourceSelectedListener sourceSelectedListener, KwiltView.OnSwipeOutListener listener){
        kwiltView.initialize(sourceSelectedListener,listener);
    }

    public void updateColorScheme(){
        kwiltView.updateColorScheme();
    }

    public void visibleBottomView(){

    }

    public void hideBottomView(){

    }

    /**
     * A filter type is passed straight through as the pager's current item, so filter values and
     * page positions must match.
     */
    public void setCurrentFilter(int filterType){
        kwiltView.setCurrentItem(filterType);
    }
    public int getCurrentFilter(){
        return kwiltView.getCurrentItem();
    }
    /**
     * Same mapping as setCurrentFilter, but passes false as the second argument and tolerates a
     * missing inner view.
     */
    public void changeTabSelection(int filterType){
        if(kwiltView != null){
            kwiltView.setCurrentItem(filterType,false);

        }

    }

    public void onPause(){
        if(kwiltView != null){
            kwiltView.onPause();
        }

    }
    public void onResume(){
        if(kwiltView != null){
            kwiltView.onResume();
        }

    }

    public List<IndexItem> getItems(){
        return kwiltView.getItems( );
    }

    /**
     * Callback handed to initialize, receiving a tag and the pager position it belongs to.
     */
    public interface SourceSelectedListener{
        void onSourceSelected(String tag, int viewPagerPosition);
    }


}
