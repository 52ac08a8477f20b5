/*
 * Supplies the login screen's ViewPager with one fragment per slide, each showing an image and
 * caption taken from the two parallel static arrays at the same index. Fragments are built lazily
 * and kept for reuse, a page transformer turns paging into a cross-fade, and setAutoScroll starts
 * a chain of delayed runnables that advances the pager every five seconds through static weak
 * references to the pager and adapter.
 */
package com.evdedex.loginflow;

import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.evdedex.utility.BitmapCache;

import in.agora.R;

import java.lang.ref.WeakReference;

public class ImageSlideshowPagerAdapter extends FragmentPagerAdapter {
	/**
	 * Taken from the image array; the caption array must be at least as long because each fragment
	 * reads both arrays with the same index.
	 */
	private final int mSize;
	ViewPager mPager;
	Fragment[] fragments;
	private static final int SCROLL_SPEED = 5000;
	Handler handler;
	public static final Integer[] imageResIds = new Integer[] {
			R.drawable.login_bg_spaceinvader, R.drawable.login_bg_fireworks,
			R.drawable.login_bg_holi, R.drawable.login_bg_chess };
	public static final String[] imageDescs = new String[] {
			"Discover interesting things in your neighborhood",
			"See what's trending nearby",
			"Get to know your neighbors",
			"Find co-conspirators for your weekend activities" };

	public ImageSlideshowPagerAdapter(FragmentManager fm, ViewPager pager) {
		super(fm);
		mSize = imageResIds.length;
		fragments = new ImageDetailFragment[mSize];
		mPager = pager;
		mPager.setPageTransformer(true, new CrossFadePageTransformer());
	}

	public void setAutoScroll() {
		// The handler binds to the calling thread's looper, so this must run on a thread that has
		// one, normally the main thread, where the runnables then move the pager.
		this.handler = new Handler();
		// These references are static, so a call from another adapter replaces them for every
		// runnable still queued.
		ScrollRunnable.setReferences(new WeakReference<ViewPager>(mPager),
				new WeakReference<ImageSlideshowPagerAdapter>(this));
		// With four pages the chain steps 0 to 1, 1 to 2 and 2 to 3, and the step from 3 shows
		// page 0 without posting again, so one automatic pass runs.
		this.handler.postDelayed(new ScrollRunnable(0), SCROLL_SPEED);
	}

	@Override
	public int getCount() {
		return mSize;
	}

	@Override
	public Fragment getItem(int position) {
		Fragment fragment;
		// Position must lie between 0 and mSize - 1; a fragment is built once and returned from
		// the array afterwards.
		if (fragments[position] != null) {
			fragment = fragments[position];
		} else {	
			ImageDetailFragment detailFragment = new ImageDetailFragment();
			fragment = detailFragment;
			Bundle args = new Bundle();
			args.putInt(ImageDetailFragment.IMAGE_DATA_EXTRA, position);
			detailFragment.setArguments(args);
			fragments[position] = fragment;
		}
		return fragment;
	}

	private static class ScrollRunnable implements Runnable {
		/**
		 * If the pager or adapter has been collected, run does nothing and the chain stops.
		 */
		private static WeakReference<ViewPager> pager_ref;
		private static WeakReference<ImageSlideshowPagerAdapter> adapter_ref;
		private final int current_position;

		static void setReferences(WeakReference<ViewPager> pager_r,
				WeakReference<ImageSlideshowPagerAdapter> adapter_r) {
			ScrollRunnable.pager_ref = pager_r;
			ScrollRunnable.adapter_ref = adapter_r;
		}

		ScrollRunnable(int current_position) {
			this.current_position = current_position;
		}

		@Override
		public void run() {
			ViewPager pager = pager_ref.get();
			ImageSlideshowPagerAdapter adapter = adapter_ref.get();
			if (pager != null && adapter != null) {
				int pic_no = pager.getCurrentItem();
				// If the user swiped elsewhere, the chain goes on from the page actually shown,
				// and this step leaves the swiped page in place.
				if (pic_no != this.current_position) {
					adapter.handler.postDelayed(new ScrollRunnable(pic_no),
							SCROLL_SPEED);
					return;
				}
				// At the last page the pager jumps back to the first and no further step is
				// posted.
				if (this.current_position + 1 >= adapter.getCount()) {
					pager.setCurrentItem(0);
				} else {
					pager.setCurrentItem(this.current_position + 1);
					adapter.handler.postDelayed(new ScrollRunnable(
							this.current_position + 1), SCROLL_SPEED);
				}
			}
		}
	}

	private static class CrossFadePageTransformer implements
			ViewPager.PageTransformer {
		@Override
		public void transformPage(View headview, float position) {
			// Both views are used directly, so every page layout must contain these two ids.
			View view = headview.findViewById(R.id.imageView);
			View textview = headview.findViewById(R.id.login_usecase_text);
			// Position is the page's offset in page widths; below -1 or above 1 the page is off
			// screen and only its image is hidden.
			if (position < -1) {
				view.setAlpha(0);
			} else if (position <= 1) {
				// Example: at 0.25 the image alpha is 0.75, the page shifts left by a quarter of
				// the image width and the caption shifts right by the same amount relative to the
				// page.
				final float alpha = 1 - Math.abs(position);
				view.setAlpha(alpha);
				headview.setTranslationX(view.getWidth() * -1 * position);
				textview.setTranslationX(view.getWidth() * (position));
				headview.setAlpha(1);
			} else {
				view.setAlpha(0);
			}
		}
	}

	public static class ImageDetailFragment extends Fragment {
		private int mImageNum;
		private ImageView mImageView;
		BitmapCache cache = BitmapCache.getCache();
		int width;
		int height;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Without arguments the index is -1, so fragments must be created with
			// IMAGE_DATA_EXTRA set, as getItem does.
			mImageNum = getArguments() != null ? getArguments().getInt(
					IMAGE_DATA_EXTRA) : -1;
			WindowManager wm = (WindowManager) getActivity().getSystemService(
					Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);
			// Screen size in pixels, handed to the bitmap cache with the resource id when the view
			// is built.
			width = size.x;
			height = size.y;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View v = inflater.inflate(R.layout.login_fragment_slideshow,
					container, false);
			mImageView = (ImageView) v.findViewById(R.id.imageView);
			TextView text = (TextView) v.findViewById(R.id.login_usecase_text);
			text.setText(imageDescs[mImageNum]);
			final int resId = imageResIds[mImageNum];
			cache.loadBitmap(resId, mImageView, width, height);
			return v;
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
		}

		/**
		 * Despite the key's text, the stored value is a page position, not a resource id.
		 */
		public static final String IMAGE_DATA_EXTRA = "resId";
	}
}
