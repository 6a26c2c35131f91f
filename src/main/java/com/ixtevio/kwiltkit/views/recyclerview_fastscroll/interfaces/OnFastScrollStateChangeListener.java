package com.ixtevio.kwiltkit.views.recyclerview_fastscroll.interfaces;

/**
 * Told when the user starts and stops dragging a {@code FastScrollRecyclerView}'s thumb.
 */
public interface OnFastScrollStateChangeListener {

    void onFastScrollStart();

    void onFastScrollStop();
}
