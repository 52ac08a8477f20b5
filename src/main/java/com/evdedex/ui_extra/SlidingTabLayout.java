package com.evdedex.ui_extra;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import in.agora.R;

/**
 * A row of tabs for a ViewPager, one TextView per page title, with a line drawn under the
 * selected tab that follows the pager while it scrolls. Tapping a tab selects its page.
 */
public class SlidingTabLayout extends HorizontalScrollView {

  private static final int TAB_PADDING_DIPS = 16;
  private static final int TAB_TEXT_SIZE_SP = 12;
  private static final int TITLE_OFFSET_DIPS = 24;

  private final TabStrip tabStrip;
  private final int titleOffset;
  private boolean distributeEvenly;

  private ViewPager viewPager;
  private ViewPager.OnPageChangeListener viewPagerPageChangeListener;

  public SlidingTabLayout(Context context) {
    this(context, null);
  }

  public SlidingTabLayout(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    setHorizontalScrollBarEnabled(false);
    // The strip fills the width, so evenly distributed tabs share the whole row.
    setFillViewport(true);
    titleOffset = (int) (TITLE_OFFSET_DIPS * getResources().getDisplayMetrics().density);
    tabStrip = new TabStrip(context);
    addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
  }

  /**
   * When true every tab gets an equal share of the width. Call before setViewPager.
   */
  public void setDistributeEvenly(boolean distributeEvenly) {
    this.distributeEvenly = distributeEvenly;
  }

  /**
   * Colors of the selected-tab line, used in turn by tab position.
   */
  public void setSelectedIndicatorColors(int... colors) {
    tabStrip.setSelectedIndicatorColors(colors);
  }

  /**
   * The listener gets all three ViewPager callbacks, passed on from this layout's own listener.
   */
  public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
    viewPagerPageChangeListener = listener;
  }

  /**
   * Builds one tab per page of the pager's adapter, titled by getPageTitle.
   */
  public void setViewPager(ViewPager viewPager) {
    tabStrip.removeAllViews();
    this.viewPager = viewPager;
    if (viewPager != null) {
      viewPager.addOnPageChangeListener(new InternalViewPagerListener());
      populateTabStrip();
    }
  }

  private TextView createDefaultTabView(Context context) {
    TextView textView = new TextView(context);
    textView.setGravity(Gravity.CENTER);
    textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, TAB_TEXT_SIZE_SP);
    textView.setTypeface(Typeface.DEFAULT_BOLD);
    textView.setAllCaps(true);
    textView.setTextColor(getResources().getColor(R.color.slidingtab_text_color));
    textView.setLayoutParams(new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));

    TypedValue outValue = new TypedValue();
    if (context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true)) {
      textView.setBackgroundResource(outValue.resourceId);
    }

    int padding = (int) (TAB_PADDING_DIPS * getResources().getDisplayMetrics().density);
    textView.setPadding(padding, padding, padding, padding);
    return textView;
  }

  private void populateTabStrip() {
    final PagerAdapter adapter = viewPager.getAdapter();
    if (adapter == null) {
      return;
    }
    final OnClickListener tabClickListener = new TabClickListener();

    for (int i = 0; i < adapter.getCount(); i++) {
      TextView tabView = createDefaultTabView(getContext());
      if (distributeEvenly) {
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) tabView.getLayoutParams();
        lp.width = 0;
        lp.weight = 1;
      }
      CharSequence title = adapter.getPageTitle(i);
      tabView.setText(title != null ? title : "");
      tabView.setOnClickListener(tabClickListener);
      tabStrip.addView(tabView);
      tabView.setSelected(i == viewPager.getCurrentItem());
    }
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    if (viewPager != null) {
      scrollToTab(viewPager.getCurrentItem(), 0);
    }
  }

  /**
   * Scrolls so that the tab, moved on by the fraction of the next tab's width, shows with a small
   * margin on its left.
   */
  private void scrollToTab(int tabIndex, float positionOffset) {
    final int tabStripChildCount = tabStrip.getChildCount();
    if (tabStripChildCount == 0 || tabIndex < 0 || tabIndex >= tabStripChildCount) {
      return;
    }
    View selectedChild = tabStrip.getChildAt(tabIndex);
    int targetScrollX = selectedChild.getLeft() + (int) (positionOffset * selectedChild.getWidth());
    if (tabIndex > 0 || positionOffset > 0) {
      targetScrollX -= titleOffset;
    }
    scrollTo(targetScrollX, 0);
  }

  private class InternalViewPagerListener implements ViewPager.OnPageChangeListener {
    private int scrollState;

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
      int tabStripChildCount = tabStrip.getChildCount();
      if (tabStripChildCount == 0 || position < 0 || position >= tabStripChildCount) {
        return;
      }
      tabStrip.onViewPagerPageChanged(position, positionOffset);
      scrollToTab(position, positionOffset);

      if (viewPagerPageChangeListener != null) {
        viewPagerPageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
      }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
      scrollState = state;
      if (viewPagerPageChangeListener != null) {
        viewPagerPageChangeListener.onPageScrollStateChanged(state);
      }
    }

    @Override
    public void onPageSelected(int position) {
      // While the pager scrolls, onPageScrolled already moves the line; a selection without a
      // scroll (setCurrentItem without smooth scroll) moves it here.
      if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
        tabStrip.onViewPagerPageChanged(position, 0f);
        scrollToTab(position, 0);
      }
      for (int i = 0; i < tabStrip.getChildCount(); i++) {
        tabStrip.getChildAt(i).setSelected(position == i);
      }
      if (viewPagerPageChangeListener != null) {
        viewPagerPageChangeListener.onPageSelected(position);
      }
    }
  }

  private class TabClickListener implements OnClickListener {
    @Override
    public void onClick(View v) {
      for (int i = 0; i < tabStrip.getChildCount(); i++) {
        if (v == tabStrip.getChildAt(i)) {
          viewPager.setCurrentItem(i);
          return;
        }
      }
    }
  }

  /**
   * The row holding the tabs. It draws the selection line under the selected tab, moved toward
   * the next tab by the pager's scroll offset and blended into its color.
   */
  private static class TabStrip extends LinearLayout {
    private static final int SELECTED_INDICATOR_THICKNESS_DIPS = 3;
    private static final int DEFAULT_SELECTED_INDICATOR_COLOR = 0xFF33B5E5;

    private final int selectedIndicatorThickness;
    private final Paint selectedIndicatorPaint;
    private int[] indicatorColors = new int[] { DEFAULT_SELECTED_INDICATOR_COLOR };

    private int selectedPosition;
    private float selectionOffset;

    TabStrip(Context context) {
      super(context);
      setWillNotDraw(false);
      selectedIndicatorThickness = (int) (SELECTED_INDICATOR_THICKNESS_DIPS
          * getResources().getDisplayMetrics().density);
      selectedIndicatorPaint = new Paint();
    }

    void setSelectedIndicatorColors(int... colors) {
      if (colors != null && colors.length > 0) {
        indicatorColors = colors;
      }
      invalidate();
    }

    void onViewPagerPageChanged(int position, float positionOffset) {
      selectedPosition = position;
      selectionOffset = positionOffset;
      invalidate();
    }

    private int colorAt(int position) {
      return indicatorColors[position % indicatorColors.length];
    }

    @Override
    protected void onDraw(Canvas canvas) {
      super.onDraw(canvas);
      final int height = getHeight();
      final int childCount = getChildCount();
      if (childCount == 0 || selectedPosition >= childCount) {
        return;
      }
      View selectedTitle = getChildAt(selectedPosition);
      int left = selectedTitle.getLeft();
      int right = selectedTitle.getRight();
      int color = colorAt(selectedPosition);

      if (selectionOffset > 0f && selectedPosition < (childCount - 1)) {
        int nextColor = colorAt(selectedPosition + 1);
        if (color != nextColor) {
          color = blendColors(nextColor, color, selectionOffset);
        }
        View nextTitle = getChildAt(selectedPosition + 1);
        left = (int) (selectionOffset * nextTitle.getLeft() + (1.0f - selectionOffset) * left);
        right = (int) (selectionOffset * nextTitle.getRight() + (1.0f - selectionOffset) * right);
      }

      selectedIndicatorPaint.setColor(color);
      canvas.drawRect(left, height - selectedIndicatorThickness, right, height, selectedIndicatorPaint);
    }

    /**
     * Mixes color1 and color2 channel by channel; a ratio of 1 gives color1, 0 gives color2.
     */
    private static int blendColors(int color1, int color2, float ratio) {
      final float inverseRatio = 1f - ratio;
      int a = (int) ((color1 >>> 24) * ratio + (color2 >>> 24) * inverseRatio);
      int r = (int) (((color1 >> 16) & 0xFF) * ratio + ((color2 >> 16) & 0xFF) * inverseRatio);
      int g = (int) (((color1 >> 8) & 0xFF) * ratio + ((color2 >> 8) & 0xFF) * inverseRatio);
      int b = (int) ((color1 & 0xFF) * ratio + (color2 & 0xFF) * inverseRatio);
      return (a << 24) | (r << 16) | (g << 8) | b;
    }
  }
}
