/*
 * Shows the post feed tab of the main screen and reports its scroll to MainActivity, so the shared
 * header collapses as the feed moves. A padding view added as the list's first row leaves room for
 * that header, and its measured height becomes the scroll range sent with each report. Loading
 * goes through OmnioFragment hooks: getCloudParams supplies the location, or null when none is
 * known, and getOmnioAdapter supplies the feed adapter. createPost is called by MainActivity's
 * post button while this tab is open, and a successful post reloads the feed.
 */
package com.evdedex.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.Toast;

import com.evdedex.adapters.OmnioAdapter;
import com.evdedex.adapters.SuperFeedAdapter;
import com.evdedex.create.CreatePostActivity;
import com.evdedex.network.CloudCodeParams;
import com.evdedex.ui_extra.LoadingSpinnerFun;
import com.evdedex.utility.OmnioLocationCache;

import in.agora.R;

public class MainPostFragment extends OmnioFragment implements AbsListView.OnScrollListener {

	// DATA VARIABLES
	protected int fragId;
	private static final int CREATE_POST = 111;
	private int mPreviousFirstVisibleItem;

    /**
     * Padding header height in pixels; it stays 0 until the first layout, so scroll reports before
     * then are below the tab bar height and are ignored by MainActivity.
     */
    int header_max_scroll;
    int mLastScrollY;

	// UI VARIABLES
	ListView listView;
    View header;
    SwipeRefreshLayout swipe;
    MainActivity chromeActivity;

	// LIFE CYCLE METHODS
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The position given by SectionsPagerAdapter becomes fragId; with no arguments it keeps
		// its default of 0.
		if (getArguments() != null) 
			fragId = getArguments().getInt(MainActivity.ARG_POSITION);
	}

	@Override
	protected String getDebugName() {
		return "PostFragment";
	}
	
	@Override
	protected String getAnalyticsScreenName(){
		return "Main PostList Fragment";
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		View view = inflater.inflate(R.layout.mainactivity_postfragment, container, false);

        chromeActivity = (MainActivity) getActivity();
        LoadingSpinnerFun loadingText = (LoadingSpinnerFun)view.findViewById(R.id.loading_spinner_text);
        loadingText.setLocationRequired(true);

		listView = (ListView) view.findViewById(R.id.omnio_list);

		// First list row, used only to push the first post below the header drawn over the list.
		header = inflater.inflate(R.layout.mainactivity_list_toppadding, null);
		listView.addHeaderView(header);
		// Spaces the cards by the card divider dimension.
		listView.setDividerHeight(getResources().getDimensionPixelSize(R.dimen.card_list_divider));
		
		swipe = (SwipeRefreshLayout) view.findViewById(R.id.omnio_fragment_layout);

        final ViewTreeObserver vto = header.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressWarnings("deprecation")
            @SuppressLint("NewApi")
            @Override
            public void onGlobalLayout() {
                // Taken after the first layout, when the header has a real height: for 180 px, the
                // scroll range is 180 and the spinner stops at 270.
                header_max_scroll = header.getHeight();
                swipe.setProgressViewEndTarget(false, header.getHeight() + header.getHeight() / 2);
                // Unregisters so the values are set only once; both removal calls exist because
                // the method was renamed at Jelly Bean.
                final ViewTreeObserver obs = header.getViewTreeObserver();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    obs.removeOnGlobalLayoutListener(this);
                } else {
                    obs.removeGlobalOnLayoutListener(this);
                }
            }
        });
		
        listView.setOnScrollListener(this);
		return view;

	}
	



	// opens the post creation screen for the current location
	void createPost() {
		Location myLoc = OmnioLocationCache.getApplicableLocation(getActivity());
		if (myLoc == null) {
			Toast.makeText(
					getActivity(),
					"Please try again after your location appears.", 
					Toast.LENGTH_SHORT).show();
		} else {
			// Started with CREATE_POST so the result comes back to this fragment's
			// onActivityResult.
			CreatePostActivity.startActivity(this, myLoc, CREATE_POST);
		}
	}


	@Override
	public void onActivityResult(
			final int requestCode, final int resultCode, final Intent data) {
		if (requestCode == CREATE_POST && resultCode == Activity.RESULT_OK) {

			// Reloads the feed so the new post can appear, and shows the spinner; the result goes
			// on to the superclass in every case.
			refreshData("PostCreated");
			swipe.setRefreshing(true);
		}
        	super.onActivityResult(requestCode, resultCode, data);
     }

	public void alignTop(int height) {
	    ListView list = getListView();
	    // At the top of the list row 1, the first post after the padding header, is used, so the
	    // padding row is never the one positioned at height pixels.
	    list.setSelectionFromTop( list.getFirstVisiblePosition() > 0 ? 
	    		list.getFirstVisiblePosition() : 1, 
	    		height);
	}




	@Override
	public void onScrollStateChanged(AbsListView absListView, int i) {

	}

	@Override
	protected int getBufferHeaderCount() {
		// One header row: the padding view added in onCreateView.
		return 1;
	}

	@Override
	protected CloudCodeParams getCloudParams() {
		Location current = OmnioLocationCache.getApplicableLocation(getActivity());
		if (current == null) return null; //we cannot get any data without location!
		CloudCodeParams params = new CloudCodeParams();
		params.setLocation(current, true);
		return params;
	}

	@Override
	protected OmnioAdapter<?> getOmnioAdapter() {
		return new SuperFeedAdapter(getActivity(), "getSuperFeed", "getSuperFeed");
	}

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            View firstChild = listView.getChildAt(0);
            // The first child is the padding header while the list is at the top; its top of, say,
            // -90 becomes a reported scroll of 90.
            int newScrollY = (firstChild == null) ? 0 : firstChild.getTop();
            if (firstVisibleItem > 0) {
                // we are past the start of the list, keep the header fully scrolled
                chromeActivity.onScrollChanged(fragId, header_max_scroll, header_max_scroll);
            } else {
                chromeActivity.onScrollChanged(fragId, -newScrollY, header_max_scroll);
            }
            mPreviousFirstVisibleItem = firstVisibleItem;
            mLastScrollY = newScrollY;
        }
}
