/*
 * Drives swipe gestures for a photo stream RecyclerView: dragging is off, and only holders
 * reporting isSwipeAble may be swiped toward the start or left. A finished swipe hands the item's
 * adapter position to PhotoStreamFilterActivity.onItemSwiped. While swiping, only the holder's
 * swipeLayout moves, not the whole row.
 */
package com.ixtevio.ui.main_menu;

import android.graphics.Canvas;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.ixtevio.ui.main_menu.Activity.PhotoStreamFilterActivity;
import com.ixtevio.ui.main_menu.Adapter.BasePhotoStreamItemViewHolder;
import com.ixtevio.ui.main_menu.Adapter.PhotoStreamItemViewHolder;

public class SimpleItemTouchHelperCallback extends ItemTouchHelper.Callback {
  public static final int NONE = 0;
  private final PhotoStreamFilterActivity photoStreamActivity;

  public SimpleItemTouchHelperCallback(PhotoStreamFilterActivity photoStreamActivity) {
    this.photoStreamActivity = photoStreamActivity;
  }

  @Override
  public boolean isItemViewSwipeEnabled() {
    return true;
  }

  @Override
  public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
    // Every holder must be a BasePhotoStreamItemViewHolder or the cast throws; NONE as drag flags
    // disables dragging, and NONE as swipe flags keeps the row fixed.
    return makeMovementFlags(NONE,
        ((BasePhotoStreamItemViewHolder)viewHolder).isSwipeAble() ? (ItemTouchHelper.START | ItemTouchHelper.LEFT): NONE);
  }

  @Override
  public boolean onMove(RecyclerView recyclerView,
      RecyclerView.ViewHolder viewHolder,
      RecyclerView.ViewHolder target) {
    // Moves are never accepted, matching the empty drag flags.
    return false;
  }

  @Override
  public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {
    // The swipe direction argument is ignored; only the adapter position is passed on.
    photoStreamActivity.onItemSwiped(viewHolder.getAdapterPosition());
  }

  @Override
  public void onChildDraw(Canvas c,
                          RecyclerView recyclerView,
                          RecyclerView.ViewHolder viewHolder,
                          float dX,
                          float dY,
                          int actionState,
                          boolean isCurrentlyActive) {
    // During a swipe the holder must be a PhotoStreamItemViewHolder, and only its swipeLayout
    // follows dX: a dX of -120 shifts it 120 pixels left. Other states use the default drawing.
    if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
      ((PhotoStreamItemViewHolder) viewHolder).swipeLayout.setTranslationX(dX);
    } else {
      super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
    }
  }
}
