package com.evdedex.ui_extra;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import in.agora.R;

/**
 * The main content frame. It draws a thin shadow along its top edge, under the header, on
 * versions before Lollipop; from Lollipop on the header's elevation casts the shadow itself.
 */
public class DrawShadowFrameLayout extends FrameLayout {

  private final GradientDrawable shadowDrawable;
  private final int shadowHeight;

  public DrawShadowFrameLayout(Context context) {
    this(context, null);
  }

  public DrawShadowFrameLayout(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public DrawShadowFrameLayout(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    shadowDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
        new int[] { getResources().getColor(R.color.drawshadow_start_color), 0x00000000 });
    shadowHeight = getResources().getDimensionPixelSize(R.dimen.drawshadow_height);
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
      setWillNotDraw(false);
    }
  }

  @Override
  public void draw(Canvas canvas) {
    super.draw(canvas);
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
      shadowDrawable.setBounds(0, 0, getWidth(), shadowHeight);
      shadowDrawable.draw(canvas);
    }
  }
}
