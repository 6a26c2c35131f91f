/*
 * Text field that shows a clear icon as its right compound drawable while it holds text, and
 * empties itself when that area is touched. onTextChanged overrides TextView's own change hook and
 * also satisfies TextWatcher; it shows or hides the icon from the current text. onTouchEvent
 * compares the touch position with the right compound padding. The shown flag survives
 * instance-state save and restore through a small saved-state subclass.
 */
package com.ixtevio.kwiltkit.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.AppCompatEditText;

import com.ixtevio.kwiltkit.R;

public class ClearableEditText extends AppCompatEditText implements TextWatcher {

  /**
   * Used when the clearIconDrawable attribute is not set.
   */
  private final static int DEAULT_CLEAR_ICON_RES_ID = R.drawable.ic_clear;

  private Drawable mClearIconDrawable;
  /**
   * isClearIconTouched checks this flag, so touches near the right edge only clear text while the
   * flag is set.
   */
  private boolean mIsClearIconShown = false;

  public ClearableEditText(Context context) {
    this(context, null);
  }

  public ClearableEditText(Context context, AttributeSet attrs) {
    // Passing editTextStyle as the default style gives the view the standard edit-text look when
    // inflated.
    this(context, attrs, android.R.attr.editTextStyle);
  }

  public ClearableEditText(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init(attrs, defStyle, 0);
  }

  private void init(AttributeSet attrs, int defStyle, int defStyleAttributes) {
    final TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.ClearableEditText, defStyle, defStyleAttributes);
    if (a.hasValue(R.styleable.ClearableEditText_clearIconDrawable)) {
      mClearIconDrawable = a.getDrawable(R.styleable.ClearableEditText_clearIconDrawable);
      // The callback lets the drawable ask this view to redraw when it changes.
      mClearIconDrawable.setCallback(this);
    }

    // Show the clear icon initially if the theme provides a text value
    final TypedValue typedValue = new TypedValue();
    // This sets only the flag and attaches no drawable, so the icon first appears after a text
    // change or a state restore.
    getContext().getTheme().resolveAttribute(android.R.attr.text, typedValue, true);
    CharSequence originalHints = typedValue.string;
    if (originalHints != null && originalHints.length() > 0) {
      mIsClearIconShown = true;
    } else {
      mIsClearIconShown = false;
    }
    // The TypedArray goes back to the system pool here and must not be read afterwards.
    a.recycle();
  }

  @Override public Parcelable onSaveInstanceState() {
    Parcelable superState = super.onSaveInstanceState();
    // State is wrapped only while the icon is shown; otherwise a later restore leaves the flag as
    // init set it.
    if (mIsClearIconShown) {
      return new ClearIconSavedState(superState, true);
    } else {
      return superState;
    }
  }

  @Override public void onRestoreInstanceState(Parcelable state) {
    if (!(state instanceof ClearIconSavedState)) {
      super.onRestoreInstanceState(state);
      return;
    }

    ClearIconSavedState ss = (ClearIconSavedState) state;
    // The parent must receive its own state, not the wrapper, so it can restore the text.
    super.onRestoreInstanceState(ss.getSuperState());
    mIsClearIconShown = ss.isClearIconShown();
    showClearIcon(mIsClearIconShown);
  }

  @Override
  public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

  }

  @Override
  public void onTextChanged(CharSequence charSequence, int start, int lengthBefore, int lengthAfter) {
    showClearIcon(!TextUtils.isEmpty(charSequence));
  }

  @Override
  public void afterTextChanged(Editable editable) {

  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    if (isClearIconTouched(event)) {
      setText(null);
      // The action becomes a cancel and super is skipped, so the editor does not handle the touch.
      // Because the text is already empty, onTextChanged has hidden the icon too.
      event.setAction(MotionEvent.ACTION_CANCEL);
      showClearIcon(false);
      return false;
    }
    return super.onTouchEvent(event);
  }

  private boolean isClearIconTouched(MotionEvent event) {
    if (!mIsClearIconShown) {
      return false;
    }

    // With a width of 500 and a right compound padding of 60 (drawable plus padding), touches at x
    // of 440 or more count as hitting the icon.
    return (int) event.getX() >= this.getWidth() - this.getCompoundPaddingRight();

  }

  private void showClearIcon(boolean shouldShow) {
    if (shouldShow) {
      if (mClearIconDrawable != null) {
        this.setCompoundDrawablesWithIntrinsicBounds(null, null, mClearIconDrawable, null);
      } else {
        // In this overload, 0 means no drawable on that side.
        this.setCompoundDrawablesWithIntrinsicBounds(0, 0, DEAULT_CLEAR_ICON_RES_ID, 0);
      }
    } else {
      // This removes drawables on all four sides, not just the clear icon.
      this.setCompoundDrawables(null, null, null, null);
    }
    mIsClearIconShown = shouldShow;
  }

  protected static class ClearIconSavedState extends View.BaseSavedState {
    private final boolean mIsClearIconShown;

    private ClearIconSavedState(Parcel source) {
      super(source);
      // Reads must follow writeToParcel's order: the parent state first, then one byte for the
      // flag.
      mIsClearIconShown = source.readByte() != 0;
    }

    ClearIconSavedState(Parcelable superState, boolean isClearIconShown) {
      super(superState);
      mIsClearIconShown = isClearIconShown;
    }

    boolean isClearIconShown() {
      return mIsClearIconShown;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
      super.writeToParcel(dest, flags);
      dest.writeByte((byte) (mIsClearIconShown ? 1 : 0));
    }

    /**
     * Parcelable needs this static CREATOR to rebuild the state from a parcel.
     */
    public static final Parcelable.Creator<ClearIconSavedState> CREATOR = new Parcelable.Creator<ClearIconSavedState>() {

      @Override
      public ClearIconSavedState createFromParcel(Parcel source) {
        return new ClearIconSavedState(source);
      }

      @Override
      public ClearIconSavedState[] newArray(int size) {
        return new ClearIconSavedState[size];
      }
    };
  }
}
