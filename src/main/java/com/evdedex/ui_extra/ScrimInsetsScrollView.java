package com.evdedex.ui_extra;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.WindowInsets;
import android.widget.ScrollView;

import in.agora.R;

/**
 * A ScrollView (the nav drawer) that lets its content run under the system bars. It takes the
 * window insets itself instead of padding by them, darkens the inset areas with a scrim, and
 * reports the insets to its callback so the content can make room.
 */
public class ScrimInsetsScrollView extends ScrollView {

  public interface OnInsetsCallback {
    void onInsetsChanged(Rect insets);
  }

  private final Drawable insetForeground;
  private Rect insets;
  private final Rect tempRect = new Rect();
  private OnInsetsCallback onInsetsCallback;

  public ScrimInsetsScrollView(Context context) {
    this(context, null);
  }

  public ScrimInsetsScrollView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public ScrimInsetsScrollView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    insetForeground = new ColorDrawable(getResources().getColor(R.color.scrim_insets_foreground));
  }

  /**
   * Called now if insets are already known, and again whenever they change.
   */
  public void setOnInsetsCallback(OnInsetsCallback onInsetsCallback) {
    this.onInsetsCallback = onInsetsCallback;
    if (insets != null && onInsetsCallback != null) {
      onInsetsCallback.onInsetsChanged(new Rect(insets));
    }
  }

  @Override
  protected boolean fitSystemWindows(Rect insets) {
    applyInsets(new Rect(insets));
    return true;
  }

  @TargetApi(Build.VERSION_CODES.KITKAT_WATCH)
  @Override
  public WindowInsets onApplyWindowInsets(WindowInsets windowInsets) {
    applyInsets(new Rect(windowInsets.getSystemWindowInsetLeft(),
        windowInsets.getSystemWindowInsetTop(),
        windowInsets.getSystemWindowInsetRight(),
        windowInsets.getSystemWindowInsetBottom()));
    return windowInsets.consumeSystemWindowInsets();
  }

  private void applyInsets(Rect newInsets) {
    insets = newInsets;
    postInvalidate();
    if (onInsetsCallback != null) {
      onInsetsCallback.onInsetsChanged(new Rect(insets));
    }
  }

  @Override
  public void draw(Canvas canvas) {
    super.draw(canvas);

    int width = getWidth();
    int height = getHeight();
    if (insets != null) {
      int sc = canvas.save();
      // The scrim stays put while the content scrolls.
      canvas.translate(getScrollX(), getScrollY());

      // Top
      tempRect.set(0, 0, width, insets.top);
      insetForeground.setBounds(tempRect);
      insetForeground.draw(canvas);

      // Bottom
      tempRect.set(0, height - insets.bottom, width, height);
      insetForeground.setBounds(tempRect);
      insetForeground.draw(canvas);

      // Left
      tempRect.set(0, insets.top, insets.left, height - insets.bottom);
      insetForeground.setBounds(tempRect);
      insetForeground.draw(canvas);

      // Right
      tempRect.set(width - insets.right, insets.top, width, height - insets.bottom);
      insetForeground.setBounds(tempRect);
      insetForeground.draw(canvas);

      canvas.restoreToCount(sc);
    }
  }
}
