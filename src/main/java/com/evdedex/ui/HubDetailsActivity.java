/*
 * Shows one hub's details: a member list whose header is the hub's name, description and a map
 * image, with owner-only moderation on long-pressed members. onCreate reads the hub that
 * startActivity put in the intent, wires the views, starts the member load and fills the header at
 * once; onResume then fetches full details, replaces the shared hub field and refills the header
 * and options menu. Each list scroll recomputes the name box and image offsets and the toolbar's
 * opacity from getScrollY. The map image is a tagged Volley request so that onStop can cancel it.
 */
package com.evdedex.ui;

import com.evdedex.utility.OmnioApplication;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.ShareActionProvider;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.evdedex.adapters.HubUserListAdapter;
import com.evdedex.adapters.OmnioAdapter;
import com.evdedex.adapters.ParseCloudAdapter;
import com.evdedex.create.CreateHubActivity;
import com.evdedex.data.HubUser;
import com.evdedex.data.OmnioFile;
import com.evdedex.data.OmnioHub;
import com.evdedex.data.OmnioHubDetails;
import com.evdedex.loginflow.LoginUtilities;
import com.evdedex.network.CloudCalls;
import com.evdedex.network.CloudCodeParams;
import com.evdedex.network.VolleySingleton;
import com.evdedex.profile.UserProfileActivity;
import com.evdedex.utility.AnalyticsManager;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.NetworkImageView;
import com.parse.ParseUser;

import in.agora.R;

public class HubDetailsActivity extends AppCompatActivity
implements AbsListView.OnScrollListener , ParseCloudAdapter.OnCloudLoadListener{
	
	//TAGS
	public final static String HUB_DATA = "hubdata";
	public final static String TAG = "hubDetails";
	
	//TOOLBAR
	Toolbar mActionBarToolbar;
	
	//HEADER
	View imageHeader;
	TextView hubNameView ;
	NetworkImageView profilePictureView ;
	View listViewheader;
	View descriptionBox;
	TextView descriptionView ;
	TextView spaceMembersListTop;
	
	//LIST
	OmnioAdapter<HubUser> adapter;
	ListView list;
	View list_footer_spinner;
	View list_footer;
	HubUser contextMenuData;
	
	//SHARE ACTION
	ShareActionProvider mShareActionProvider;
	
	//PARSE AND VOLLEY STUFFS
	ImageLoader mImageLoader;
	RequestQueue queue;
	
	OmnioHub hub = null;

	private int headerHeight;
	private int mMinHeaderHeight;
	private int nameBoxInitialPosition;
	ImageView header_bg_image;
	int primary_color ;


	/**
	 * Compares Parse object IDs rather than object identity; a hub with no creator counts as not
	 * owned by anyone.
	 */
	private boolean currentUserIsOwner(){
		if(hub.getCreator() != null){
			return ParseUser.getCurrentUser().getObjectId().equals(hub.getCreator().getObjectId());
		}
		else
			return false;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// onCreate has already set hub from the intent, so its ID is available before the refresh
		// result arrives.
		LoginUtilities.startLoginActivityIfUserNotLoggedIn(this);
		
		//refresh the hub details
		CloudCalls.getFullHubInfo(hub.getObjectId(), new CloudCalls.CallbackWrapper<OmnioHubDetails>() {
			@Override
			public void onResult(OmnioHubDetails result) {
				// The fuller details object replaces the hub for every later reader (menus,
				// sharing, ban calls). invalidateOptionsMenu reruns onCreateOptionsMenu so the
				// edit item reflects the fetched creator.
				hub = result ;
				fill_data(result);
				invalidateOptionsMenu();
			}

			@Override
			public void onError(Exception e) {
				Toast.makeText(HubDetailsActivity.this,"Could not fetch details" , Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hub_profile_activity);

		//Initializa Toolbar
		mActionBarToolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
		setSupportActionBar(mActionBarToolbar);

		primary_color = getResources().getColor(R.color.omnio_color_primary) ;

		ActionBar bar = getSupportActionBar();
		bar.setDisplayHomeAsUpEnabled(true);
		bar.setDisplayShowTitleEnabled(false);
						
		//get the volley request queue
		mImageLoader = VolleySingleton.getInstance(this).getImageLoader();
		queue = VolleySingleton.getInstance(this).getRequestQueue() ;
				
		//load the omnio hub data and initialize views
		hub = getIntent().getParcelableExtra(HUB_DATA);
		hubNameView = (TextView) findViewById(R.id.hubprofile_name);
		profilePictureView = (NetworkImageView) findViewById(R.id.hubprofile_profileimage);
		imageHeader = findViewById(R.id.hubprofile_imagebox);
		header_bg_image = (ImageView) findViewById(R.id.hubprofile_image);
		profilePictureView.setErrorImageResId(R.drawable.ic_action_group);
		profilePictureView.setDefaultImageResId(R.drawable.ic_action_group);

		
		//compute the initial position of namebox
		int actionBarHeight = getResources().getDimensionPixelSize(R.dimen.hub_profile_namebox_height);
		TypedValue tv = new TypedValue();
	        if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)){
	            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data,getResources().getDisplayMetrics());
	            }
		// The collapsed header keeps the name box just under the toolbar. With image 200px, name
		// box 56px and action bar 56px: headerHeight is 256, mMinHeaderHeight is 112, so the
		// header can move up by at most 144px.
		mMinHeaderHeight = getResources().getDimensionPixelSize(R.dimen.hub_profile_namebox_height) + actionBarHeight;
		nameBoxInitialPosition = getResources().getDimensionPixelSize(R.dimen.hub_profile_image_height);
		headerHeight = getResources().getDimensionPixelSize(R.dimen.hub_profile_image_height) + getResources().getDimensionPixelSize(R.dimen.hub_profile_namebox_height);
		
		//initialize the list view
		list = (ListView)findViewById(R.id.hubprofile_memberslist);
		// Inflating with the list as parent but not attaching lets the header get list-style
		// layout params before addHeaderView adds it.
		listViewheader = getLayoutInflater().inflate(R.layout.hub_profile_details_header, list,false);
		list.addHeaderView(listViewheader);
				
		//add a list footer containing a spinning progress bar
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View list_footer_view = inflater.inflate(R.layout.omnio_list_footer, list ,false);
		list_footer = list_footer_view.findViewById(R.id.omnio_list_footer);
		list_footer_spinner = list_footer_view.findViewById(R.id.footer_spinner);
		// Until onLoaded reports no more data, only the spinner shows in the footer.
		list_footer.setVisibility(View.GONE);
		list_footer_spinner.setVisibility(View.VISIBLE);
		list.addFooterView(list_footer_view);
		
		

		//get list header elements 
		descriptionBox = listViewheader.findViewById(R.id.hub_description_box);
		descriptionView = (TextView) listViewheader.findViewById(R.id.hub_description);
		spaceMembersListTop = (TextView) listViewheader.findViewById(R.id.space_member_list_header);
		
		//create the adapter
		adapter = new HubUserListAdapter(this, "usersWhoSavedThisParticularSpace", "Members "+hub.getObjectId());		
		// The listener is registered before loadFreshData so that the first load's onLoaded
		// reaches this activity and sets the footer.
		adapter.addOnCloudLoadListener(this);
		list.setAdapter(adapter);
		adapter.setList(list);
		
		CloudCodeParams params = new CloudCodeParams();
		// The member query is scoped by the hub's ID.
		params.setHubid(hub.getObjectId());
		
		//fetch fresh data
		adapter.loadFreshData(params);

		//scroll listener
		list.setOnScrollListener(this);

		// Fills the header from the intent's hub right away; onResume later overwrites it with
		// fetched details.
		fill_data(hub);		
	}
	

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// Non-owners get no menu: the long-press opens the member's profile directly. Owners get
		// the menu with only one of ban or unban made visible here, chosen by the member's current
		// posting right.
		contextMenuData = adapter.getDataItem(v);
		if(! currentUserIsOwner()){
			UserProfileActivity.startActivity(this,contextMenuData);
		}
		else{
			getMenuInflater().inflate(R.menu.hubdeatilsactivity_usercontextmenu, menu);
			if(contextMenuData.isAllowedToPost()){
				menu.findItem(R.id.menu_ban_user).setVisible(true);
			}
			else{
				menu.findItem(R.id.menu_unban_user).setVisible(true);
			}
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = true ;
		switch(item.getItemId()){
			case R.id.menu_gotouser:{
				UserProfileActivity.startActivity(this,contextMenuData);
				break ;
			}
			case R.id.menu_ban_user:{
				CloudCalls.banMemberFromPosting(hub, contextMenuData);
				// The local flag changes right away without waiting for the cloud call, and
				// notifyDataSetChanged redraws the row so the next context menu offers unban.
				contextMenuData.allowedToPost = false ;
				adapter.notifyDataSetChanged();
				break ;
			}
			case R.id.menu_unban_user:{
				CloudCalls.unBanMemberFromPosting(hub, contextMenuData);
				contextMenuData.allowedToPost = true ;
				adapter.notifyDataSetChanged();
				break ;
			}
			default:{
				handled = super.onContextItemSelected(item);
			}
		}
		return handled;
	}
	
	private void fill_data(OmnioHub hub){
		//name
		hubNameView.setText(hub.getName());
		// The favorite count is the number shown as the member count.
		spaceMembersListTop.setText("Members ("+Integer.toString(hub.getFavoriteCount())+")");
		
		//description
		if(hub.descriptionPresent()){
			descriptionBox.setVisibility(View.VISIBLE);
			descriptionView.setText(hub.getDescription());
		}
		else
			descriptionBox.setVisibility(View.GONE);
		//hub picture
		OmnioFile profileimage = hub.getPhotoFile();
		// A null URL clears the picture, as after an edit that deleted it.
		profilePictureView.setImageUrl(profileimage != null ? profileimage.getURL() : null, mImageLoader);
		// getHubMap reads the hub field, not this parameter; both callers have set the field to
		// the same object before calling.
		getHubMap();
			
		// The provider is null until onCreateOptionsMenu runs, and that method sets the share
		// intent itself.
		if (mShareActionProvider != null) {
			mShareActionProvider.setShareIntent(getShareIntent());
		}
	}
	public void getHubMap(){
		if(hub.getLocation() != null){
			DisplayMetrics metrics = getResources().getDisplayMetrics();
			// Both sizes are pixels divided by density, giving dp: a 400px image height at density
			// 2.0 requests a 200-unit-high map, and the width is the full screen width in dp.
			int height_pix = (int)(getResources().getDimension(R.dimen.hub_profile_image_height) / metrics.density);
			int width_pix = (int) (metrics.widthPixels / metrics.density);
			String url = constructURLString(hub.getLocation() , width_pix ,height_pix ,getResources().getInteger(R.integer.map_zoom_level_city));
			ImageRequest request = new ImageRequest(url
					, new Response.Listener<Bitmap>() {
				@Override
				public void onResponse(Bitmap bitmap){
					header_bg_image.setImageBitmap(bitmap);
					header_bg_image.setColorFilter(getResources().getColor(R.color.omnio_color_primary_shader), PorterDuff.Mode.MULTIPLY) ;
				}
			}, 0, 0, null, null);
			request.setTag(TAG);
			queue.add(request);
		}
		
	}
	
	@Override
	protected void onStop() {
		// Cancelling the tagged requests before stopping keeps a late map response from being
		// delivered while the activity is stopped.
		queue.cancelAll(TAG);
		super.onStop();
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.hubdetailsactivity_menu, menu);
		if(hub.getCreator() != null){
			if(currentUserIsOwner()){
				menu.findItem(R.id.menu_edit).setVisible(true);
			}
		}
		/** Setting Up ShareAction Provider**/
		MenuItem shareItem = menu.findItem(R.id.menu_item_share);
		// The provider is stored so fill_data can update its intent after a refresh.
		mShareActionProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(shareItem);
		mShareActionProvider.setShareIntent(getShareIntent());
		
		return super.onCreateOptionsMenu(menu);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true  ;
		
		switch(item.getItemId()) {
		case android.R.id.home:{
			finish() ;
			break ;
		}
		case R.id.menu_edit:{
			AnalyticsManager.sendEvent("Hub Details Screen", "optionselected", "edit");
			CreateHubActivity.startEditHubActivity(this, hub, null, 1000);
            break ;

        }
		default:{
			handled = super.onOptionsItemSelected(item);
		}
		
		}
		return handled ;
	}
	
	public static void startActivity(Context context ,OmnioHub hub){
		Intent intent = new Intent(context, HubDetailsActivity.class);
		intent.putExtra(HubDetailsActivity.HUB_DATA, hub);
		context.startActivity(intent);
	}
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// nothing needs to be done here
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		//location of the header
		int scrollY = getScrollY();
		//change the position of the name box
		hubNameView.setTranslationY(nameBoxInitialPosition + Math.max(-scrollY, -headerHeight + mMinHeaderHeight));
		imageHeader.setTranslationY(Math.max(-scrollY, -headerHeight + mMinHeaderHeight)/2);
		// Toolbar alpha grows linearly over the collapsible range: scrollY 50 gives 50*255/144 =
		// 88 after integer division, and any scrollY of 144 or more is capped at 255, fully
		// opaque.
		int progress = Math.min(255, (scrollY * 255 / (headerHeight-mMinHeaderHeight)));
		int newColor = Color.argb(progress, Color.red(primary_color), Color.green(primary_color), Color.blue(primary_color));
    	mActionBarToolbar.setBackgroundColor(newColor);
	}
	/**
	 * Only while the header row is the first visible child can the scroll be measured, as minus
	 * its top. After that, headerHeight is returned, which is beyond the clamp in onScroll, so the
	 * header stays collapsed. An empty list reports 0.
	 */
	public int getScrollY() {
	    View firstChild = list.getChildAt(0);
	    if (firstChild == null) {
	        return 0;
	    }

	    int firstVisiblePosition = list.getFirstVisiblePosition();
	    //once the header has scrolled out, report the full header height
	    if (firstVisiblePosition > 0) {
	        return headerHeight;
	    }
	    return -firstChild.getTop();
	}
	
	private Intent getShareIntent(){
		Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
		// The shared text comes from the current hub, so refreshed details change what is shared
		// once fill_data resets the intent.
		sendIntent.putExtra(Intent.EXTRA_TEXT, hub.getShareText());

		sendIntent.setType("text/plain");
		return sendIntent;
	}
	
	@Override
	public void onLoaded(int num_objects, Exception e, int taskid) {
		//set the list footer visible or invisible as per the existence of more data
		if(!adapter.has_more_data()){
			list_footer_spinner.setVisibility(View.GONE);
			list_footer.setVisibility(View.VISIBLE);
		}
		else{
			list_footer_spinner.setVisibility(View.VISIBLE);
			list_footer.setVisibility(View.GONE);
		}
	}
	
	private static String constructURLString(Location location, int width , int height ,int zoom){
		//builds a Google static map URL centered on the given location
		StringBuilder sb = new StringBuilder(250);
		// The base address is read from app settings; the query centres the map on the hub's
		// latitude and longitude, for example center=lat,lng&zoom=z&size=360x200, requesting a
		// JPEG road map.
		sb.append(OmnioApplication.setting(R.string.google_api_base) + "/maps/api/staticmap?");
		sb.append("center=").append(location.getLatitude()).append(',').append(location.getLongitude());
		sb.append("&zoom=").append(zoom);
		sb.append("&size=").append(width).append('x').append(height);
		sb.append("&maptype=roadmap");
		sb.append("&format=jpg");
		return sb.toString();
	}
}
