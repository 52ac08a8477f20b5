/*
 * Runs the two-tab main screen: a pager holding a post list and a hub list, under a header that
 * holds the toolbar, a map of the location in use and the tab bar. When the location changes,
 * through the location cache, a teleport intent or a teleport result, the map is redrawn and a
 * title, subtitle and notification count are fetched again from the cloud; a teleport also
 * hard-refreshes every tab already created. The tab fragments report their list scroll through
 * onScrollChanged, which slides the header up and stores that offset per tab in
 * SectionsPagerAdapter, so selecting a tab animates the header to that tab's own offset. Intents
 * given at launch and intents delivered later are both handled by onNewIntent, which can also pick
 * the open tab.
 */
package com.evdedex.ui;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.Toast;

import com.evdedex.create.CreatePostActivity;
import com.evdedex.network.CloudCalls;
import com.evdedex.notification.NotificationReceiver;
import com.evdedex.ui_extra.DrawShadowFrameLayout;
import com.evdedex.ui_extra.MapImageFrameLayout;
import com.evdedex.ui_extra.SlidingTabLayout;
import com.evdedex.utility.AnalyticsManager;
import com.evdedex.utility.OmnioApplication;
import com.evdedex.utility.OmnioLocationCache;
import com.evdedex.utility.OmnioLocationListener;
import com.melnykov.fab.FloatingActionButton;
import com.mikepenz.actionitembadge.library.ActionItemBadge;
import com.mikepenz.actionitembadge.library.utils.BadgeStyle;
import com.parse.ParseUser;

import hugo.weaving.DebugLog;

import in.agora.R;

import java.util.Locale;

import org.json.JSONObject;

public class MainActivity extends OmnioActivity implements OmnioLocationListener.OmnioLocationDependent {

	SectionsPagerAdapter mSectionsPagerAdapter;
	
    Handler handler;
	
	/**
	 * Request code for the teleport screen opened from the map; onActivityResult acts on it only
	 * when the result is RESULT_OK.
	 */
	public static final int TELEPORT_REQUEST_CODE = 7272;
	ViewPager mViewPager;
	public static final String INTENT_TYPE_TELEPORT = "in.agora.teleport";
	BadgeStyle notificationBadgeStyle;
	FloatingActionButton goHomeButton;
	FloatingActionButton postButton;
	Toolbar actionToolbar;
	View fullHeaderView;
    SlidingTabLayout mSlidingTabLayout;
    /**
     * Tab bar height in pixels, read in onCreate; the header never slides up by more than its own
     * height minus this, so the tabs stay visible.
     */
    int slidingTabHeight;
    ActionBar actionBar;
    DrawShadowFrameLayout mDrawShadowFrameLayout;
    MapImageFrameLayout mapView;

	public static final String OPEN_TAB_INDEX = "openTabIndex";
	public static final String ARG_POSITION = "position";
	
	/**
	 * Subtitle from the last refresh; null makes setSubtitleText fall back to the superclass
	 * subtitle, while an empty string blanks the subtitle instead.
	 */
	String subtitleText;

	/**
	 * Unread notification count from the server; it stays -1 until the first reply, and any value
	 * not above zero hides the badge.
	 */
	int nNotifications = -1;
	
	@Override
	public void onResume() {
		super.onResume();

		OmnioApplication.setReferer("homeLocation");
		
		// Runs on every resume, so coming back from another screen shows the current header text
		// and badge count.
		refreshMainScreenMeta();
	}
	
	@Override
	protected int getSelfNavDrawerItem() {
		return NAVDRAWER_ITEM_MAIN_ACTIVITY;
	}
	
	@DebugLog
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, true);
		setContentView(R.layout.mainactivity);

        actionBar = getSupportActionBar();
	    actionBar.setTitle(getString(R.string.mainactivity_title));
	    actionToolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);

		fullHeaderView = findViewById(R.id.header_bar);
		goHomeButton = (FloatingActionButton) findViewById(R.id.goHomeButton);
		
		// ViewCompat applies this elevation of 4 pixels only on platform versions that support
		// elevation.
		ViewCompat.setElevation(fullHeaderView, 4);
				
		mDrawShadowFrameLayout = (DrawShadowFrameLayout) findViewById(R.id.main_content);
		mapView = (MapImageFrameLayout) findViewById(R.id.mainactivity_mapview);

		// tapping the map opens the teleport screen
		mapView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
					AnalyticsManager.sendEvent("main", "button", "mapview");
					Intent intent = new Intent(MainActivity.this, TeleportLight.class);
					intent.setAction(INTENT_TYPE_TELEPORT);
					// The result returns to onActivityResult under TELEPORT_REQUEST_CODE.
					startActivityForResult(intent, TELEPORT_REQUEST_CODE);
			}
		});	

		goHomeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) { 
				// This button only shows a message; it does not change the location.
				Toast.makeText(MainActivity.this,getString(R.string.teleport_off), Toast.LENGTH_SHORT).show();
			}
		});

		mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

		mViewPager = (ViewPager) findViewById(R.id.pager);
		mViewPager.setAdapter(mSectionsPagerAdapter);

        mSlidingTabLayout = (SlidingTabLayout) findViewById(R.id.sliding_tabs);
        mSlidingTabLayout.setDistributeEvenly(true);
        mSlidingTabLayout.setViewPager(mViewPager);
		mSlidingTabLayout.setSelectedIndicatorColors(getResources().
				getColor(R.color.omnio_color_accent));

        mSlidingTabLayout.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Restores the offset last stored for the tab now shown; a tab that has not yet
                // scrolled uses the value seeded in getItem.
                int fragChromeTranslation = mSectionsPagerAdapter.getChromeSettings(mViewPager
                        .getCurrentItem());
                fullHeaderView.animate()
                        .translationY(fragChromeTranslation)
                        .setDuration(HEADER_HIDE_ANIM_DURATION)
                        .setInterpolator(new DecelerateInterpolator());
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

		// Kept as a field because onCreateOptionsMenu reuses it each time the menu is rebuilt.
		notificationBadgeStyle = new BadgeStyle(BadgeStyle.Style.DEFAULT, R.layout.menu_badge, -1,
				-1, getResources().getColor(R.color.omnio_color_primary));

		postButton = (FloatingActionButton) findViewById(R.id.postButton);
		postButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// On the Spaces tab the button makes a space; on the Posts tab, a post.
				if (mViewPager.getCurrentItem() == SectionsPagerAdapter.HUB_TAB_NUM)
					((MainHubFragment) mSectionsPagerAdapter.getItemAt(SectionsPagerAdapter.HUB_TAB_NUM)).createHub();
				else
					((MainPostFragment) mSectionsPagerAdapter.getItemAt(SectionsPagerAdapter.POST_TAB_NUM)).createPost();
			}
		});

		// Sends the launch intent through the same handling as later intents, so a teleport, a
		// link or a tab index in the starting intent also takes effect.
		onNewIntent(getIntent());

		slidingTabHeight = getResources().getDimensionPixelSize(R.dimen.mainactivity_tabbar_height);

        // Registered only after the map view exists, because onLocationChanged draws on it.
        registerForLocationUpdates();
		
		// Refetches the logged-in user's data from the server in the background; with nobody
		// logged in, nothing is fetched.
		if (ParseUser.getCurrentUser() != null) ParseUser.getCurrentUser().fetchInBackground();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		String actionType = intent.getAction();

		// track any campaigns for incoming links etc from browser
		if(Intent.ACTION_VIEW.equals(actionType)) {
			Uri link = intent.getData();
			AnalyticsManager.sendCampaignHit("Main Screen View", link.toString());
		} else if ("in.agora.push".equals(actionType)) {
			NotificationReceiver.doAppOpenHouseKeeping(this, intent);
		}

		// handle manual location changes
		if (INTENT_TYPE_TELEPORT.equals(actionType)) {
			Location location = intent.getParcelableExtra("location");
			// Saved to the location cache before refreshDataAndUI, which reads the location back
			// from that cache.
			OmnioLocationCache.setManualLocation(location, this);
			refreshDataAndUI();
		}
		
		// resume previously opened tab, if any
		Bundle b = intent.getExtras();
		if (intent.getExtras() != null && b.containsKey(OPEN_TAB_INDEX)) {
			// The fallback of 0 is never used, since the key was checked above; without the key
			// the current tab stays.
			mViewPager.setCurrentItem(intent.getIntExtra(OPEN_TAB_INDEX,0));
		}
	}
	
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode,
			final Intent data) {
		
		// A teleport that did not return RESULT_OK changes nothing and is not passed on; every
		// other request code goes to the superclass.
		if (requestCode == TELEPORT_REQUEST_CODE) {
			if (resultCode == RESULT_OK){ 			
				refreshDataAndUI();
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	private void refreshDataAndUI(){
		mapView.displayLocation(OmnioLocationCache.getApplicableLocation(this));
		// Visits both tab positions but refreshes only fragments already created or restored;
		// positions still null are skipped.
		for(int i=0; i<mSectionsPagerAdapter.getCount(); i++){
			Fragment frag = mSectionsPagerAdapter.getItemAt(i);
			
			if(frag != null && frag instanceof OmnioFragment){
				OmnioFragment omnioFrag = (OmnioFragment)frag;
				omnioFrag.doHardRefreshWithUI("TeleportStatusChanged");  				
			}
		}

		// An empty string, unlike null, blanks the old place's subtitle instead of restoring the
		// default, until the metadata reply below sets the new one.
		subtitleText = "";
		setSubtitleText();
		refreshMainScreenMeta();
	}
	
	@Override
	public void setSubtitleText() {
		if (subtitleText != null) {
			actionToolbar.setSubtitle(subtitleText);
		} else {
			super.setSubtitleText();
		}
	}
	
	/**
	 * Initializes your Notifications Badge Icon.
	 * We are using the ActionItemBadge to show off a Badge
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		this.getMenuInflater().inflate(R.menu.mainactivity_menu, menu);
		ActionItemBadge.update(this, menu.findItem(R.id.menu_notifications),
				ContextCompat.getDrawable(this, R.drawable.icon_notifications_v2),
				notificationBadgeStyle,
				nNotifications);

		// Only a positive count shows the badge view, so both the starting -1 and a reply of 0
		// hide it.
		if (nNotifications > 0) {
			menu.findItem(R.id.menu_notifications).getActionView()
					.findViewById(R.id.menu_badge).setVisibility(View.VISIBLE);

		} else {
			menu.findItem(R.id.menu_notifications).getActionView()
					.findViewById(R.id.menu_badge).setVisibility(View.GONE);

		}

		return super.onCreateOptionsMenu(menu);
	}

	public void refreshMainScreenMeta () {
		CloudCalls.CallbackWrapper<JSONObject> handler = new CloudCalls.CallbackWrapper<JSONObject>() {

			@Override
			public void onResult(JSONObject result) {
				// Missing keys fall back to 0 for the count and null for the texts; a null title
				// keeps the current title, and a null subtitle restores the superclass default.
				nNotifications = result.optInt("notificationCount", 0);
				String title = result.optString("mainTitle", null);
				String subtitle = result.optString("mainSubTitle", null);

				// Rebuilds the options menu, so onCreateOptionsMenu draws the badge again with the
				// new count.
				invalidateOptionsMenu();

				if (title != null) {
					actionBar.setTitle(title);
				}

				subtitleText = subtitle;
				setSubtitleText();
			}
		};

		// The reply arrives later through onResult; the location sent is the one the map shows.
		CloudCalls.getMainScreenMeta(handler, OmnioLocationCache.getApplicableLocation(this));
	}
	
	// opens up custom activity to add a post
	void createPost() {
		Location myLoc = OmnioLocationCache.getApplicableLocation(this);
		// Without a known location no create screen opens; only a message is shown.
		if (myLoc == null) {
			Toast.makeText(this, "Please try again after your location appears.",
					Toast.LENGTH_SHORT).show();
		} else {
			CreatePostActivity.startActivity(this, myLoc);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar actions click
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.menu_notifications:
				Intent intent = new Intent(this, NotificationActivity.class);
				startActivity(intent);
				// Slides the notification screen in from the top while this screen fades out.
				overridePendingTransition(R.anim.abc_slide_in_top, R.anim.abc_fade_out);
				handled = true;
				break;
			default:
				break;
		}

		// Items not matched above are passed to the superclass.
		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	/**
	 * Called by the tab fragments with how far their list has scrolled and how tall their padding
	 * header is. The offset is negative and clamped so the header rises by at most max_scroll
	 * minus the tab bar height: with a 300 px header and 100 px tabs, scrollY 50 gives -50, and
	 * scrollY 250 gives max(-250, -200) = -200. Only the visible tab moves the header, but every
	 * tab's offset is stored for when it is selected.
	 */
	public void onScrollChanged(int frag_id, int scrollY, int max_scroll) {

		// only update if the header is at least as tall as the tab bar
		if (max_scroll >= slidingTabHeight) {
			int currentTranslation = Math.max(-scrollY,  -max_scroll +  slidingTabHeight);

			if (frag_id == mViewPager.getCurrentItem()) {
				fullHeaderView.setTranslationY(currentTranslation);
			}
			mSectionsPagerAdapter.rememberChromeSettings(frag_id, currentTranslation);
		}


	}


	/**
	 * Creates and caches the two tab fragments and keeps each tab's header offset, both indexed by
	 * tab position, 0 for posts and 1 for hubs.
	 */
	public class SectionsPagerAdapter extends FragmentPagerAdapter {
		static final int TOTAL_TABS = 2;
		public static final int POST_TAB_NUM = 0;
		public static final int HUB_TAB_NUM = 1;

		/**
		 * Filled by getItem or instantiateItem; an entry is null until its page has been created
		 * or restored, which is why getItemAt can return null.
		 */
		Fragment fragments[] = new Fragment[TOTAL_TABS];

		/**
		 * Header translation in pixels per tab, written by onScrollChanged and read when a tab is
		 * selected.
		 */
		int chromeSettings[] = new int[TOTAL_TABS];

		public void rememberChromeSettings (int fragId, int chromeSetting) {
			chromeSettings[fragId] = chromeSetting;
		}

		public int getChromeSettings(int fragId) {
			return chromeSettings[fragId];
		}

		

		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		/** Manufactures fragments from scratch the first time they are needed. */
		@Override
		public Fragment getItem(int position) {
			Fragment fragment = null;
			switch (position) {
			
				case POST_TAB_NUM:
					// The null check keeps an already cached fragment from being replaced with a
					// new instance.
					if (fragments[POST_TAB_NUM] == null) {
						fragments[POST_TAB_NUM] = new MainPostFragment();
						Bundle b = new Bundle();
						// The fragment reads this position back as its fragId and passes it to
						// onScrollChanged, which ties its scroll to this slot.
						b.putInt(MainActivity.ARG_POSITION, POST_TAB_NUM);
						fragments[POST_TAB_NUM].setArguments(b);
						// Seeds this tab's header offset with 2 until the tab first reports a
						// scroll.
						chromeSettings[POST_TAB_NUM] = 2;

					}
					break;
					

				case HUB_TAB_NUM:
					if (fragments[HUB_TAB_NUM] == null) {
						fragments[HUB_TAB_NUM] = new MainHubFragment();
						Bundle b = new Bundle();
						b.putInt(MainActivity.ARG_POSITION, HUB_TAB_NUM);
						fragments[HUB_TAB_NUM].setArguments(b);
						chromeSettings[HUB_TAB_NUM] = 2;
					}
					break;

				default:
					break;
			}
			fragment = fragments[position];
			return fragment;
		}
		
		
		
		/* If the ViewPager already holds a fragment for this position, cache it into our fragments array.
		 * Positions without a fragment stay null until getItem creates them.
		 */
		@Override
		public Object instantiateItem(ViewGroup v, int position) {
		    // After the activity is recreated, the FragmentManager restores existing fragments
		    // without calling getItem, so this is where the cache picks them up.
		    Fragment f = (Fragment) super.instantiateItem(v, position);
		    if(fragments[position] == null && f != null){
		    	fragments[position] = f;
		    }
		    return f;
		}
		
		/* Returns fragment from local array. If the array does not contain the fragment, null is returned. */
		public Fragment getItemAt(int position){
			return fragments[position];
		}

		@Override
		public int getCount() {
			return TOTAL_TABS;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			Locale l = Locale.getDefault();
			String s = null;
			switch (position) {
				case POST_TAB_NUM:
					s = getString(R.string.title_section2).toUpperCase(l);
					break;
					
				case HUB_TAB_NUM:
					s = getString(R.string.title_section3).toUpperCase(l);
					break;
			}
			return s;
		}

        /**
         * Gives 0 for any position other than the two tabs.
         */
        public int getPageIcon(int position) {
            int id = 0;
            switch (position) {
                case POST_TAB_NUM:
                    id = R.drawable.ic_action_person;
                    break;

                case HUB_TAB_NUM:
                    id = R.drawable.ic_action_important;
                    break;
            }
            return id;
        }
	}
	
	@Override
	public void registerForLocationUpdates() {
		// Lets the location cache call onLocationChanged on this activity.
		OmnioLocationCache.registerLocationDependent(this, this);	
	}
	
	@Override
	public void onLocationChanged(Location location) {
		// A location update moves the map and asks for the header of the new place (the first fix
		// comes after onResume's request); the tab lists are not reloaded here.
		mapView.displayLocation(OmnioLocationCache.getApplicableLocation(this));
		refreshMainScreenMeta();
	}

	public static void startMainActivity(Context context, int tab_index){
		Intent intent = new Intent(context, MainActivity.class);
		// Clears the existing task, so a fresh main screen starts; onCreate passes the tab index
		// on to onNewIntent.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		intent.putExtra(OPEN_TAB_INDEX, tab_index);
		context.startActivity(intent);
	}
	
	public static void startTeleportActivity (Context context, Location location) {
		Intent intent = new Intent(context, MainActivity.class);
		intent.setAction(INTENT_TYPE_TELEPORT);
		// onNewIntent saves this location as the manual location and refreshes the screen.
		intent.putExtra("location", location);
		// Clears the screens above the singleTop main screen, which then gets this intent.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(intent);
	}
}
