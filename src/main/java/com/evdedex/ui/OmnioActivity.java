/*
 * Base for the app's screens: it requires a logged-in user for each screen, optionally drives a
 * location listener through the lifecycle, installs the layout's toolbar as the action bar, marks
 * the subtitle "Offline" without connectivity, and builds a left nav drawer. Subclasses call the
 * two-argument onCreate and then setContentView. onPostCreate then sets up the drawer, which is
 * removed unless getSelfNavDrawerItem names an item. Drawer clicks map an index to a view id and
 * to a destination screen. A static weak reference records the most recently started screen for
 * isOpen.
 */
package com.evdedex.ui;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.evdedex.help.HelpActivity;
import com.evdedex.loginflow.LoginUtilities;
import com.evdedex.network.CloudCalls;
import com.evdedex.profile.MyDetailsActivity;
import com.evdedex.ui_extra.ScrimInsetsScrollView;
import com.evdedex.utility.AnalyticsManager;
import com.evdedex.utility.OmnioApplication;
import com.evdedex.utility.OmnioLocationListener;
import com.evdedex.utility.ShareUtilities;
import com.android.volley.toolbox.NetworkImageView;
import com.facebook.appevents.AppEventsLogger;
import com.parse.ParseUser;

import in.agora.R;

import java.lang.ref.WeakReference;

public class OmnioActivity extends AppCompatActivity {

    protected OmnioLocationListener omnioLocationListener;

    boolean initializationDone = false;
    boolean setAutoSubtitleOffline = true;

    // refers to the most recently started activity; cleared when that activity stops
    protected static WeakReference<OmnioActivity> amIalive;

    /**
     * True between a screen's onStart and its onStop; the weak reference also reads empty once
     * that activity has been collected, and it does not keep the activity alive.
     */
    public static boolean isOpen() {
        OmnioActivity ourActivity = null;
        if (amIalive != null) {
            ourActivity = amIalive.get();
        }
        return ourActivity != null;
    }

    public OmnioLocationListener getOmnioLocationListener() {
        return omnioLocationListener;
    }

    public void cannotGetLocation() {
        Toast.makeText(this, "HereNow needs your location to show what's happening near you", Toast.LENGTH_SHORT).show();
        this.finish();
    }

    /**
     * Does nothing; screens enter through the two-argument form below, the only path here that
     * calls AppCompatActivity.onCreate.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    }

    protected void onCreate(Bundle savedInstanceState, boolean isLocationCompulsory) {
        super.onCreate(savedInstanceState);
        initializationDone = false;
        if (isLocationCompulsory) {
            // The listener gets the saved state so it can restore what onSaveInstanceState stored
            // for it; without the flag it stays null and every lifecycle hook below skips it.
            omnioLocationListener = new OmnioLocationListener(this, savedInstanceState);
        }

        ActionBar ab = this.getSupportActionBar();
        // The layout toolbar is installed only in setContentView, which subclasses call after
        // this, so the action bar can still be null here.
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setHomeButtonEnabled(true);

        }

        mHandler = new Handler();
        // The returned flag is kept so that onResume repeats the check only on a screen that
        // passed it.
        initializationDone = LoginUtilities.startLoginActivityIfUserNotLoggedIn(this);
        // The landing screen has been started: this screen stops here, before its drawer needs a user.
        if (!initializationDone)
            finish();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Logs 'install' and 'app activate' App Events.
        AppEventsLogger.activateApp(this);

        // A screen that failed the check in onCreate is already finishing, so the login screen is
        // not launched a second time.
        if (initializationDone)
            LoginUtilities.startLoginActivityIfUserNotLoggedIn(this);
        // Re-evaluated on each resume, so connectivity changes made while away show on return.
        setSubtitleText();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Logs 'app deactivate' App Event.
        AppEventsLogger.deactivateApp(this);
    }

    @Override
    public void onStop() {
        // Pairs with connect in onStart, which always runs before this, so amIalive is already set
        // when it is read below.
        if(omnioLocationListener!=null)
            omnioLocationListener.disconnect();

        // Clears the shared reference only while it points to this activity: a screen started
        // from here has already set it in its own onStart.
        if (amIalive.get() == this)
            amIalive.clear();

        super.onStop();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Skipped while the listener reports that it is resolving an error.
        if (omnioLocationListener != null && omnioLocationListener.isNotResolvingError()) {
            omnioLocationListener.connect();
        }
        // Replaced on every start, so the newest visible screen takes over from the one that
        // launched it.
        amIalive = new WeakReference<OmnioActivity>(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (omnioLocationListener != null)
            omnioLocationListener.onSaveInstanceState(outState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The location listener gets the result first; when it handles the request, the base class
        // never sees it.
        if (omnioLocationListener == null || !omnioLocationListener.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * With this off, setSubtitleText leaves the toolbar subtitle untouched.
     */
    protected void setAutoSubtitleOffline(boolean set) {
        this.setAutoSubtitleOffline = set;
    }

    protected void setSubtitleText() {
        if (this.setAutoSubtitleOffline) {
            Toolbar bar = getActionBarToolbar();
            if (bar != null) {
                if (!OmnioApplication.isOnline(this)) {
                    bar.setSubtitle("Offline");
                } else
                    bar.setSubtitle("");
            }
        }
    }

    /**
     * Drawer item indexes. Each one is a position in NAVDRAWER_VIEW_RES_ID, so these values and
     * that array's order must stay aligned; for example, NAVDRAWER_ITEM_HELP = 3 picks
     * R.id.drawer_help.
     */
    protected static final int NAVDRAWER_ITEM_MY_PROFILE=0;
    protected static final int NAVDRAWER_ITEM_MAIN_ACTIVITY =1;
    protected static final int NAVDRAWER_ITEM_SHARE=2;
    protected static final int NAVDRAWER_ITEM_HELP=3;
    protected static final int NAVDRAWER_ITEM_SETTINGS=4;
    protected static final int NAVDRAWER_ITEM_MY_SPACES=5;
    protected static final int NAVDRAWER_ITEM_STARRED_POSTS=6;

    /**
     * Returned by screens with no drawer entry. It must never reach setSelectedNavDrawerItem,
     * where -1 would be an out-of-range index.
     */
    protected static final int NAVDRAWER_ITEM_INVALID = -1;
    private static final int[] NAVDRAWER_VIEW_RES_ID={
            R.id.drawer_profile,
            R.id.drawer_mainactivity,
            R.id.drawer_share,
            R.id.drawer_help,
            R.id.drawer_settings,
            R.id.drawer_myspaces,
            R.id.drawer_myposts
    };
    private static final int NAVDRAWER_LAUNCH_DELAY = 250;
    protected static final int HEADER_HIDE_ANIM_DURATION = 300;
    private Toolbar mActionBarToolbar;
    Handler mHandler;

    private static final int MAIN_CONTENT_FADEOUT_DURATION = 150;
    private static final int MAIN_CONTENT_FADEIN_DURATION = 250;
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // Runs after the subclass onCreate has set the content view, so the drawer and main
        // content views can be found.
        super.onPostCreate(savedInstanceState);

        setupNavDrawer();

        final View mainContent = findViewById(R.id.main_content);
        if (mainContent!=null) {
            // Starts transparent and fades to full opacity over MAIN_CONTENT_FADEIN_DURATION.
            mainContent.setAlpha(0);
            mainContent.animate().alpha(1).setDuration(MAIN_CONTENT_FADEIN_DURATION);
        }
    }

    // return the position of this activity in the navdrawer.
    protected int getSelfNavDrawerItem() {
        // Subclasses override this with their NAVDRAWER_ITEM_ constant; keeping the default makes
        // setupNavDrawer remove the drawer panel.
        return NAVDRAWER_ITEM_INVALID;
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Installs the toolbar right after inflation, so a subclass can use getSupportActionBar
        // straight after setContentView.
        getActionBarToolbar();
    }

    protected Toolbar getActionBarToolbar() {
        // Cached once found; a layout without R.id.toolbar_actionbar leaves it null, and the
        // lookup is retried on every call.
        if (mActionBarToolbar == null) {
            mActionBarToolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
            if (mActionBarToolbar != null) {
                setSupportActionBar(mActionBarToolbar);
            }
        }
        return mActionBarToolbar;
    }
    // Nav Drawer
    DrawerLayout mDrawerLayout=null;
    private void setupNavDrawer() {
        // What nav drawer item should be selected?
        int selfItem = getSelfNavDrawerItem();
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Layouts without a drawer layout get no drawer handling at all, and mDrawerLayout stays
        // null.
        if (mDrawerLayout==null)
            return;
        mDrawerLayout.setStatusBarBackgroundColor(getResources().getColor(R.color.omnio_color_primarydark));
        ScrimInsetsScrollView navDrawer = (ScrimInsetsScrollView) mDrawerLayout.findViewById(R.id.left_drawer);

        // navdrawer is not there
        if(selfItem==NAVDRAWER_ITEM_INVALID) {
            if (navDrawer != null) {
                ViewGroup vg=((ViewGroup)navDrawer.getParent());
                vg.removeView(navDrawer);
            }
            // With the field nulled, isNavDrawerOpen reports false and closeNavDrawer does
            // nothing, so back presses fall through to normal handling.
            mDrawerLayout=null;
            return;
        }

        if (navDrawer != null) {
            final View chosenAccountContentView = findViewById(R.id.chosen_account_content_view);
            final View chosenAccountView = findViewById(R.id.chosen_account_view);
            final int navDrawerChosenAccountHeight = getResources().getDimensionPixelSize(
                    R.dimen.navdrawer_chosen_account_height);

            navDrawer.setOnInsetsCallback(new ScrimInsetsScrollView.OnInsetsCallback() {
                @Override
                public void onInsetsChanged(Rect insets) {
                    // Inset the top of the content view such that it fits below the status bar. This
                    // makes the area above the content view (the status bar) fully transparent,
                    // which is necessary to get the desired effect of the status bar darkening when
                    // the Nav Drawer is opened.
                    ViewGroup.MarginLayoutParams lp =
                            (ViewGroup.MarginLayoutParams) chosenAccountContentView
                                    .getLayoutParams();
                    lp.topMargin = insets.top;
                    chosenAccountContentView.setLayoutParams(lp);

                    // Inset the height of the chosen account view so that it remains the same
                    // height relative to the content view.
                    ViewGroup.LayoutParams chosenAccountViewParams =
                            chosenAccountView.getLayoutParams();
                    chosenAccountViewParams.height = navDrawerChosenAccountHeight + insets.top;
                    chosenAccountView.setLayoutParams(chosenAccountViewParams);
                }
            });
        }

        // toolbar navigation icon opens the drawer
        if (mActionBarToolbar != null) {
            // On drawer screens the drawer icon replaces the up arrow, and a tap opens the drawer
            // instead of navigating up.
            mActionBarToolbar.setNavigationIcon(R.drawable.ic_drawer_white);
            mActionBarToolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mDrawerLayout.openDrawer(Gravity.START);
                }
            });
        }

        mDrawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerClosed(View drawerView) {
                onNavDrawerStateChanged(false, false);
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                onNavDrawerStateChanged(true, false);
                AnalyticsManager.sendEvent("drawer","opened","");
            }

            @Override
            public void onDrawerStateChanged(int newState) {
                // Reports animating for any non-idle state, that is, while the drawer is dragged
                // or settling.
                onNavDrawerStateChanged(isNavDrawerOpen(), newState != DrawerLayout.STATE_IDLE);
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                onNavDrawerSlide(slideOffset);
            }
        });
        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);
        // Runs after the listeners are attached. selfItem is a valid index here because INVALID
        // already returned above.
        setUpAccount();
        setUpDrawer();
        setSelectedNavDrawerItem(selfItem);
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer and leaves the screen only when no drawer is open.
        if (isNavDrawerOpen()) {
            closeNavDrawer();
        } else {
            super.onBackPressed();
        }
    }

    protected boolean isNavDrawerOpen() {
        return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(Gravity.START);
    }

    protected void closeNavDrawer() {
        if (mDrawerLayout != null) {
            mDrawerLayout.closeDrawer(Gravity.START);
        }
    }

    /**
     * Empty hook; subclasses override it to react when the drawer opens, closes or moves.
     */
    protected void onNavDrawerStateChanged(boolean isOpen, boolean isAnimating) {
    }

    private void setUpAccount() {
        // Needs the account header views in the layout and a current Parse user.
        final View chosenAccountView = findViewById(R.id.chosen_account_view);
        NetworkImageView view = (NetworkImageView) chosenAccountView.findViewById(R.id.profile_cover_image);
        NetworkImageView profileImageView = (NetworkImageView) chosenAccountView.findViewById(R.id.profile_image);
        TextView nameTextView = (TextView) chosenAccountView.findViewById(R.id.profile_name_text);
        TextView email = (TextView) chosenAccountView.findViewById(R.id.profile_email_text);

        ParseUser user = ParseUser.getCurrentUser();
        nameTextView.setText(CloudCalls.getUserName(user));
        email.setText(user.getEmail());

        CloudCalls.setCurrentUserImageLarge(profileImageView, this);
    }

    private void setUpDrawer(){
        // Binds each drawer view to its index; navItemId is a final copy made on each pass because
        // the listener captures it.
        for (    int i=0;i<NAVDRAWER_VIEW_RES_ID.length;i++){
            final int navItemId=i;
            findViewById(NAVDRAWER_VIEW_RES_ID[i]).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onNavDrawerItemClicked(navItemId);
                }
            });
        }
    }

    private void onNavDrawerItemClicked(int itemId) {

        // Tapping the current screen's own item only closes the drawer.
        if(itemId==getSelfNavDrawerItem()) {
            mDrawerLayout.closeDrawer(Gravity.START);
            return;
        }

        // Settings and share leave this screen in place, and the main screen stays underneath, so
        // in those cases the highlight does not move; otherwise it moves to the tapped item before
        // leaving. For example, tapping Help (3) from My Spaces (5) highlights Help, starts
        // HelpActivity and finishes My Spaces.
        if (isSpecialItem(itemId) || getSelfNavDrawerItem()== NAVDRAWER_ITEM_MAIN_ACTIVITY) {
            goToNavDrawerItem(itemId);
        } else {
            setSelectedNavDrawerItem(itemId);
            goToNavDrawerItem(itemId);
        }

        mDrawerLayout.closeDrawer(Gravity.START);

    }

    private void goToNavDrawerItem(int item) {
        Intent intent;
        // Destinations that replace a screen finish it unless it is the main screen, so the main
        // screen stays beneath the new one. Going to MainActivity always finishes the caller,
        // while settings and share never do.
        switch (item) {
            case NAVDRAWER_ITEM_STARRED_POSTS:
                MyDetailsActivity.startStarredPostsActivity(this);
                if(getSelfNavDrawerItem()!=NAVDRAWER_ITEM_MAIN_ACTIVITY)
                    finish();
                AnalyticsManager.sendEvent("drawer","starredposts");
                break;
            case NAVDRAWER_ITEM_MY_PROFILE:
                MyDetailsActivity.startMyProfileActivity(this);
                if(getSelfNavDrawerItem()!=NAVDRAWER_ITEM_MAIN_ACTIVITY)
                    finish();
                AnalyticsManager.sendEvent("drawer","myprofile");
                break;
            case NAVDRAWER_ITEM_MAIN_ACTIVITY:
                intent = new Intent(this, MainActivity.class);
                startActivity(intent);
                finish();
                AnalyticsManager.sendEvent("drawer","main");
                break;
            case NAVDRAWER_ITEM_HELP:
                intent = new Intent(this, HelpActivity.class);
                startActivity(intent);
                if(getSelfNavDrawerItem()!=NAVDRAWER_ITEM_MAIN_ACTIVITY)
                    finish();
                AnalyticsManager.sendEvent("drawer","help");
                break;
            case NAVDRAWER_ITEM_SHARE:

                ShareUtilities.onShareClick(this);
                AnalyticsManager.sendEvent("drawer", "share");
                AnalyticsManager.sendEvent("share", "leftdrawer");
                break;
            case NAVDRAWER_ITEM_SETTINGS:
                intent = new Intent(this, SettingsActivity.class);
                startActivity(intent);
                AnalyticsManager.sendEvent("drawer","settings");
                break;
            case NAVDRAWER_ITEM_MY_SPACES:
                MyDetailsActivity.startMySpacesActivity(this);
                if(getSelfNavDrawerItem()!=NAVDRAWER_ITEM_MAIN_ACTIVITY)
                    finish();
                AnalyticsManager.sendEvent("drawer","myspaces");
                break;
        }
    }

    private boolean isSpecialItem(int itemId){
        return(itemId==NAVDRAWER_ITEM_SETTINGS || itemId== NAVDRAWER_ITEM_SHARE);
    }
    private void setSelectedNavDrawerItem(int num) {
        // num must be in 0..6; a view that is not a TextView is left unstyled.
        View view=findViewById(NAVDRAWER_VIEW_RES_ID[num]);
        if(view!=null && view instanceof TextView) {
            TextView text = (TextView)view;
            text.setSelected(true);
            int color = getResources().getColor(R.color.navdrawer_text_color_selected);
            text.setTextColor(color);
        }
    }
    /**
     * Empty hook that receives the drawer's slide offset, from 0 when closed to 1 when open.
     */
    protected void onNavDrawerSlide(float offset) {
    }
}
