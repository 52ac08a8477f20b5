/*
 * Hosts a hub's post feed: onCreate resolves the hub from one of three launch routes, sets a
 * clickable custom title, and adds a HubActivityFragment under the tag "mytag", which reads the
 * hub back from this activity's hub field. An external VIEW link yields a hub built from the
 * link's id, replaced once CloudCalls.getFullHubInfo returns, while push and in-app launches carry
 * the full hub as a parcelable extra. The options menu offers favoriting and sharing, both derived
 * from the current hub. onStart and onStop pair IndexingHelper connect and disconnect around the
 * hub's app URI.
 */
package com.evdedex.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NavUtils;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.ShareActionProvider;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.evdedex.adapters.HubListAdapter;
import com.evdedex.data.OmnioHub;
import com.evdedex.data.OmnioHubDetails;
import com.evdedex.network.CloudCalls;
import com.evdedex.network.VolleySingleton;
import com.evdedex.notification.NotificationReceiver;
import com.evdedex.utility.AnalyticsManager;
import com.evdedex.utility.IndexingHelper;
import com.evdedex.utility.OmnioApplication;
import com.evdedex.utility.OmnioLocationCache;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;

import in.agora.R;

public class HubActivity extends OmnioActivity
{
	public static final String DEBUG_TAG = "HubActivity";
	/**
	 * Action values: startNewHubActivity sets newHub, getStartActivityIntent sets the insideApp
	 * literal, and startActivity sets none, which reaches the same final else branch in onCreate.
	 */
	public static final String INTENT_ACTION_NEW_HUB = "newHub";
	public static final String INTENT_ACTION_DEFAULT = "insideApp";
	public static final String HUB_DATA = "hubdata";
	HubActivityFragment fragment = null;
	OmnioHub hub = null;
	ActionBar actionBar;
	CompoundButton favoriteButton;
	ShareActionProvider mShareActionProvider;
	String intentAction;
	MenuItem favorite;
	/**
	 * Assigned only in getHubImage; until then it is null, so onStop checks it before cancelling.
	 */
	RequestQueue queue; 
	
	
	@Override
	public void onStart() {
		super.onStart();
		// hub is set in onCreate, which runs before onStart, so it is non-null here.
		IndexingHelper.connect(hub.getName(), this, hub.getAppUri());
	}

	@Override
	public void onStop() {
		// Cancels pending requests tagged "HubActivity", the tag getHubImage puts on the logo
		// download.
		if (queue != null) {queue.cancelAll("HubActivity");}
		IndexingHelper.disconnect(this,hub.getAppUri());
		super.onStop();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, true);
		setContentView(R.layout.activity_toolbar_fragment);
		
		actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);
		setAutoSubtitleOffline(false);
		
		
		final TextView title=(TextView)getLayoutInflater().inflate(R.layout.hubactivity_ab_title, null);
		actionBar.setCustomView(title,new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.MATCH_PARENT)); 
		
		Intent intent = getIntent();
		intentAction = intent.getAction();
		
		fragment = new HubActivityFragment(); 
		if (Intent.ACTION_VIEW.equals(intentAction))
		{
			Uri link = intent.getData();
			// The second path segment is taken as the hub's object id: for a path /x/abc the
			// segments are [x, abc], so abc is used. This hub holds only that id until the details
			// arrive.
			hub = new OmnioHub(link.getPathSegments().get(1));
			AnalyticsManager.sendCampaignHit("Hub Screen View", link.toString());
			CloudCalls.getFullHubInfo(hub.getObjectId(), new CloudCalls.CallbackWrapper<OmnioHubDetails>() {
				
				@Override
				public void onResult(OmnioHubDetails result) {
						// Swaps in the detailed hub and refreshes the title and share text; the
						// share provider exists only after the menu is created, hence the null
						// check.
						hub = result;
						title.setText(hub.getName());
						if (mShareActionProvider != null) {mShareActionProvider.setShareIntent(getShareIntent());}
					}
			});
			Bundle args = new Bundle();
		    args.putParcelable(HUB_DATA, hub);
		    fragment.setArguments(args);

			OmnioApplication.setReferer("externalLink");
			
		} else if ("in.agora.push".equals(intentAction)) {
			// Push launches run notification housekeeping and set the referer according to whether
			// the notification is ambient.
			NotificationReceiver.doAppOpenHouseKeeping(this, intent);
			if (NotificationReceiver.isAmbient(intent)) 
				OmnioApplication.setReferer("ambientNotification");
			else
				OmnioApplication.setReferer("personalNotification");
			hub = getIntent().getParcelableExtra(HUB_DATA);
			fragment.setArguments(intent.getExtras());
		} else {
			hub = getIntent().getParcelableExtra(HUB_DATA);
			fragment.setArguments(intent.getExtras());

			if (INTENT_ACTION_NEW_HUB.equals(intentAction)) {
				final Intent sharingIntent = getShareIntent();
				// The share chooser opens 1000 ms after creation, using a share intent built now
				// from the hub as it stands in onCreate.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() { 
						startActivity(Intent.createChooser(sharingIntent, "Invite friends to this space"));							
					}
				}, 1000);	
			} 
		}

		title.setText(hub.getName());
		title.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// The hub field is read at click time, so after a VIEW launch the detailed
						// hub is passed once the cloud call has replaced it.
						HubDetailsActivity.startActivity(HubActivity.this, hub);
					}
				});
		// After recreation the fragment manager has already restored the fragment, so it is looked
		// up by tag rather than added a second time; the instance built above is then discarded.
		if (savedInstanceState != null) {
			fragment = (HubActivityFragment) getSupportFragmentManager().findFragmentByTag("mytag");
		} else {
			getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment, "mytag").commit();
			AnalyticsManager.sendEvent("Hub Posts Screen", "intentAction", intentAction);			
		}
		
	}	
	/**
	 * Returns the hub's object id when OmnioActivity reports an open activity and that activity is
	 * a HubActivity, otherwise null.
	 */
	public static String isShowingHub()
	{
		String id = null;
		OmnioActivity activity = null;
		if (OmnioActivity.isOpen()) activity = amIalive.get();
		if (activity != null && activity instanceof HubActivity)
		{
			HubActivity hubActivity = (HubActivity) activity;
			id = hubActivity.hub.getObjectId();
		}
		return id;
	}

	
	/**
	 * Downloads the hub photo at full size and sets it as the action bar logo; download errors are
	 * ignored.
	 */
	public void getHubImage() {
		queue = VolleySingleton.getInstance(getApplicationContext()).getRequestQueue();
		ImageRequest request = new ImageRequest(hub.getPhotoURL(),
		    new Response.Listener<Bitmap>() {
      
				@Override
				public void onResponse(Bitmap bitmap) {
					Drawable logo = new BitmapDrawable(getResources(), bitmap);
					actionBar.setLogo(logo);
					
				} 
		    }, 0, 0, null,
		    new Response.ErrorListener() {
		        public void onErrorResponse(VolleyError error) {
				        }
		    });
		request.setTag("HubActivity");
		queue.add(request);
	}

	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.hubactivity_menu, menu);
		favorite = menu.findItem(R.id.menu_favorite);
		// The favorite item's action view is a ToggleButton; its clicks are routed to
		// onOptionsItemSelected so both paths share one toggle.
		favoriteButton = (ToggleButton) MenuItemCompat.getActionView(favorite);
		if (hub != null)
		{
			HubListAdapter.setFavoriteState(hub, null, favoriteButton);
		}
		favoriteButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				HubActivity.this.onOptionsItemSelected(favorite);
			}
		});
		MenuItem item = menu.findItem(R.id.menu_item_share);
	    mShareActionProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(item);
		mShareActionProvider.setShareIntent(getShareIntent());	
		return super.onCreateOptionsMenu(menu);
	}
	
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = true;
		switch (item.getItemId())
		{
			case android.R.id.home:
				NavUtils.navigateUpFromSameTask(this);
				break;
			case R.id.menu_favorite:
				AnalyticsManager.sendEvent(intentAction, "optionselected", "join or unjoin");
				if (hub != null)
				{
					// The local flag is flipped first and the cloud call is fired without waiting
					// for a result; the toggle is then redrawn from the new flag.
					if (hub.getFavorite())
					{
						hub.setFavorite(false);
						CloudCalls.unFavorite(hub.getObjectId());
						Toast.makeText(this, getResources().getString(R.string.toast_removespread), Toast.LENGTH_SHORT).show();
					}
					else
					{
						hub.setFavorite(true);
						CloudCalls.favorite(hub.getObjectId(), OmnioLocationCache.getApplicableLocation(this));
						Toast.makeText(this, getResources().getString(R.string.toast_addspread), Toast.LENGTH_SHORT).show();
					}
					HubListAdapter.setFavoriteState(hub, null, favoriteButton);
                    invalidateOptionsMenu();
				} 
				break;
			default:
				handled = super.onOptionsItemSelected(item);
				break;
		} 
		return handled;
	}
	
	//creates an intent for sharing the hub
	private Intent getShareIntent()
	{
		// Text comes from hub.getShareText(), so the intent reflects whichever hub is current when
		// this is called.
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.putExtra(Intent.EXTRA_TEXT, hub.getShareText());
		sendIntent.setType("text/plain");
		return sendIntent;
	}
	
	public void onBackPressed() {
		finish();
		// Plays an exit animation in place of the default back transition.
		overridePendingTransition(R.anim.abc_grow_fade_in_from_bottom, R.anim.right_slide_out);
	}
	
	 public static Intent getStartActivityIntent (Context context, OmnioHub hub)
	{
		Intent intent = new Intent(context, HubActivity.class);   
		intent.putExtra(HUB_DATA, hub);
		// Same literal as INTENT_ACTION_DEFAULT; the Intent is returned unstarted, leaving the
		// launch to the caller.
		intent.setAction("insideApp");
		return intent;
	}

		 
	public static void startActivity (Activity context, OmnioHub hub)
	{
		Intent intent = new Intent(context, HubActivity.class);
		intent.putExtra(HUB_DATA, hub);
		context.startActivity(intent);
		// The entry animation is set right after starting, so it applies to this launch.
		context.overridePendingTransition(R.anim.right_slide_in, R.anim.abc_shrink_fade_out_from_bottom);
	}
	
	public static void startNewHubActivity (Activity context, OmnioHub hub)
	{
		Intent intent = new Intent(context, HubActivity.class);
		// The newHub action makes onCreate open the invite chooser shortly after the hub screen
		// appears.
		intent.setAction(INTENT_ACTION_NEW_HUB);
		intent.putExtra(HUB_DATA, hub);
		context.startActivity(intent);
	}
}
