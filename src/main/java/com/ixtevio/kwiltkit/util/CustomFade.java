/*
 * Replaces the alpha and visibility values a Fade records for views that have a transition name,
 * so the faded side of the transition sits at 0.3 alpha instead of full transparency. Start and
 * end captures write mirror-image values, chosen by Fade's mode. Views without a transition name
 * keep what Fade captured, and nothing is changed below Lollipop.
 */
package com.ixtevio.kwiltkit.util;

import android.os.Build;
import android.transition.Fade;
import android.transition.TransitionValues;
import android.view.View;

public class CustomFade extends Fade {

  /**
   * These are written under the keys the parent Fade and Visibility captures use, so they replace
   * the framework's own values.
   */
  static final String PROPNAME_TRANSITION_ALPHA = "android:fade:transitionAlpha";
  static final String PROPNAME_VISIBILITY = "android:visibility:visibility";

  @Override
  public void captureStartValues(TransitionValues transitionValues) {
    super.captureStartValues(transitionValues);
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return;
    if (transitionValues.view.getTransitionName() != null) {
      // In MODE_IN the view goes from invisible at 0.3 alpha to visible at 1. In MODE_OUT the same
      // pair is reversed.
      if (getMode() == MODE_IN) {
        transitionValues.values.put(PROPNAME_TRANSITION_ALPHA, 0.3f);
        transitionValues.values.put(PROPNAME_VISIBILITY, View.INVISIBLE);
      } else { // MODE_OUT
        transitionValues.values.put(PROPNAME_TRANSITION_ALPHA, 1f);
        transitionValues.values.put(PROPNAME_VISIBILITY, View.VISIBLE);
      }
    }
  }

  @Override
  public void captureEndValues(TransitionValues transitionValues) {
    super.captureEndValues(transitionValues);
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return;
    if (transitionValues.view.getTransitionName() != null) {
      if (getMode() == MODE_IN) {
        transitionValues.values.put(PROPNAME_TRANSITION_ALPHA, 1f);
        transitionValues.values.put(PROPNAME_VISIBILITY, View.VISIBLE);
      } else { // MODE_OUT
        transitionValues.values.put(PROPNAME_TRANSITION_ALPHA, 0.3f);
        transitionValues.values.put(PROPNAME_VISIBILITY, View.INVISIBLE);
      }
    }
  }
}
