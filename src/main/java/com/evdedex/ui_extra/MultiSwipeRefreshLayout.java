package com.evdedex.ui_extra;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;

/**
 * A SwipeRefreshLayout whose content need not be its only child: whether the content can still
 * scroll up (and so takes the pull instead of a refresh) is asked of a callback.
 */
public class MultiSwipeRefreshLayout extends SwipeRefreshLayout {

  public interface CanChildScrollUpCallback {
    boolean canSwipeRefreshChildScrollUp();
  }

  private CanChildScrollUpCallback canChildScrollUpCallback;

  public MultiSwipeRefreshLayout(Context context) {
    this(context, null);
  }

  public MultiSwipeRefreshLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public void setCanChildScrollUpCallback(CanChildScrollUpCallback canChildScrollUpCallback) {
    this.canChildScrollUpCallback = canChildScrollUpCallback;
  }

  /**
   * Without a callback the default check of SwipeRefreshLayout applies.
   */
  @Override
  public boolean canChildScrollUp() {
    if (canChildScrollUpCallback != null) {
      return canChildScrollUpCallback.canSwipeRefreshChildScrollUp();
    }
    return super.canChildScrollUp();
  }
}
