package com.evdedex.loginflow;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of dots, one a page of the bound ViewPager, with the current page's dot filled. Without
 * snap the filled dot follows the swipe; with snap it jumps only when a page is selected.
 */
public class CirclePageIndicator extends View implements PageIndicator {

	private static final int PAGE_COLOR = 0x66FFFFFF;
	private static final int FILL_COLOR = 0xFFFFFFFF;
	private static final float RADIUS_DP = 4;

	private final Paint mPaintPageFill = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mPaintFill = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float mRadius;

	private ViewPager mViewPager;
	private ViewPager.OnPageChangeListener mListener;
	private int mCurrentPage;
	private int mSnapPage;
	private float mPageOffset;
	private int mScrollState = ViewPager.SCROLL_STATE_IDLE;
	private boolean mSnap;

	public CirclePageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		mRadius = RADIUS_DP * context.getResources().getDisplayMetrics().density;
		mPaintPageFill.setStyle(Paint.Style.FILL);
		mPaintPageFill.setColor(PAGE_COLOR);
		mPaintFill.setStyle(Paint.Style.FILL);
		mPaintFill.setColor(FILL_COLOR);
	}

	public void setSnap(boolean snap) {
		mSnap = snap;
		invalidate();
	}

	private int getCount() {
		if (mViewPager == null)
			return 0;
		PagerAdapter adapter = mViewPager.getAdapter();
		return adapter == null ? 0 : adapter.getCount();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int count = getCount();
		if (count == 0)
			return;
		// At rest the pager's own page is shown, so a page restored by the pager is right too.
		if (mScrollState == ViewPager.SCROLL_STATE_IDLE) {
			mCurrentPage = mSnapPage = mViewPager.getCurrentItem();
			mPageOffset = 0;
		}

		// Dot centres are three radii apart; the row is centred in the space inside the padding.
		float spacing = mRadius * 3;
		float rowWidth = (count - 1) * spacing + 2 * mRadius;
		float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - rowWidth) / 2 + mRadius;
		float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;

		for (int i = 0; i < count; i++) {
			canvas.drawCircle(left + i * spacing, cy, mRadius, mPaintPageFill);
		}

		float filled = Math.min(mSnap ? mSnapPage : mCurrentPage + mPageOffset, count - 1);
		canvas.drawCircle(left + filled * spacing, cy, mRadius, mPaintFill);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int count = getCount();
		int wantedWidth = (int) (getPaddingLeft() + getPaddingRight()
				+ (count > 0 ? (count - 1) * mRadius * 3 + 2 * mRadius : 0) + 1);
		int wantedHeight = (int) (getPaddingTop() + getPaddingBottom() + 2 * mRadius + 1);
		setMeasuredDimension(resolveSize(wantedWidth, widthMeasureSpec),
				resolveSize(wantedHeight, heightMeasureSpec));
	}

	@Override
	public void setViewPager(ViewPager view) {
		if (mViewPager == view)
			return;
		if (mViewPager != null)
			mViewPager.removeOnPageChangeListener(this);
		if (view.getAdapter() == null)
			throw new IllegalStateException("ViewPager does not have adapter instance.");
		mViewPager = view;
		mViewPager.addOnPageChangeListener(this);
		mCurrentPage = mSnapPage = view.getCurrentItem();
		requestLayout();
		invalidate();
	}

	@Override
	public void setViewPager(ViewPager view, int initialPosition) {
		setViewPager(view);
		setCurrentItem(initialPosition);
	}

	@Override
	public void setCurrentItem(int item) {
		if (mViewPager == null)
			throw new IllegalStateException("ViewPager has not been bound.");
		mViewPager.setCurrentItem(item);
		mCurrentPage = item;
		mSnapPage = item;
		invalidate();
	}

	@Override
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		mListener = listener;
	}

	@Override
	public void notifyDataSetChanged() {
		requestLayout();
		invalidate();
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		mCurrentPage = position;
		mPageOffset = positionOffset;
		invalidate();
		if (mListener != null)
			mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
	}

	@Override
	public void onPageSelected(int position) {
		// With snap, or when the page changes without a swipe, the filled dot moves at once.
		if (mSnap || mScrollState == ViewPager.SCROLL_STATE_IDLE) {
			mCurrentPage = position;
			mSnapPage = position;
			invalidate();
		}
		if (mListener != null)
			mListener.onPageSelected(position);
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		mScrollState = state;
		invalidate();
		if (mListener != null)
			mListener.onPageScrollStateChanged(state);
	}
}
