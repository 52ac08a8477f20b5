/*
 * Shows another user's profile. The user passed in the launching intent is shown at once in the
 * profile box through ViewHolder. A paginated list of that user's hubs loads from the cloud. A
 * fuller record of the user is fetched in the background and refills the box when it arrives.
 * While the list scrolls, the box slides up with it but stops at a minimum height. The list footer
 * shows a spinner while the adapter reports more data, and the end footer once it does not.
 */
package com.evdedex.profile;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.evdedex.adapters.HubListAdapter;
import com.evdedex.adapters.OmnioAdapter;
import com.evdedex.adapters.ParseCloudAdapter;
import com.evdedex.data.OmnioHub;
import com.evdedex.data.OmnioUser;
import com.evdedex.data.OmnioUserDetails;
import com.evdedex.help.HelpActivity;
import com.evdedex.loginflow.LoginUtilities;
import com.evdedex.network.CloudCalls;
import com.evdedex.network.CloudCodeParams;
import com.evdedex.network.VolleySingleton;
import com.evdedex.notification.NotificationReceiver;
import com.evdedex.utility.OmnioApplication;
import com.evdedex.utility.PrettifyInfo;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

import in.agora.R;

public class UserProfileActivity extends AppCompatActivity implements
		AbsListView.OnScrollListener, ParseCloudAdapter.OnCloudLoadListener {

	/**
	 * Binds user fields to the views in the profile box. It is filled twice: first from the
	 * intent's user, then from the fetched details.
	 */
	ViewHolder holder;

	/**
	 * Extra key for the launching intent. onCreate reads the same string as a literal, so the two
	 * must stay equal.
	 */
	public static final String USER_DATA = "userdata";
	ListView list;
	View list_footer;
	View list_footer_spinner;
	View user_profile_box;
	OmnioAdapter<OmnioHub> adapter;
	/**
	 * Starts as the parcelable from the intent and is replaced by the OmnioUserDetails result once
	 * getFullUserInfo succeeds.
	 */
	OmnioUser user = null;
	/**
	 * Full and collapsed heights of the profile box in pixels, read from dimension resources. They
	 * bound the box's translation in onScroll.
	 */
	private int headerHeight, mMinHeaderHeight;

	@Override
	public void onResume() {
		super.onResume();
		// The login check runs on every resume, not just on creation, so returning to this screen
		// after a logout still redirects.
		LoginUtilities.startLoginActivityIfUserNotLoggedIn(this);
		OmnioApplication.setReferer("otherUserProfile");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.user_profile_activity);

		Toolbar mActionBarToolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
		setSupportActionBar(mActionBarToolbar);
		ActionBar bar = getSupportActionBar();
		bar.setDisplayHomeAsUpEnabled(true);
		bar.setDisplayShowTitleEnabled(false);
		// Notification housekeeping runs only when the activity was opened with the push action.
		if ("in.agora.push".equals(getIntent().getAction())) {
			NotificationReceiver.doAppOpenHouseKeeping(this, getIntent());
		}
		Intent intent = getIntent();
		// The extra must be present, because fill_data and the getObjectId calls below dereference
		// user without a null check.
		user = (OmnioUser) intent.getParcelableExtra("userdata");

		user_profile_box = findViewById(R.id.user_profile_box);

        findViewById(R.id.userprofile_karma_box).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HelpActivity.startKarmaHelpActivity(UserProfileActivity.this);
            }
        });
		holder = new ViewHolder(user_profile_box, this);
		holder.fill_data(user);

		mMinHeaderHeight = getResources().getDimensionPixelSize(
				R.dimen.user_profile_min_height);
		headerHeight = getResources().getDimensionPixelSize(
				R.dimen.user_profile_full_box_height);

		list = (ListView) findViewById(R.id.userprofile_list);
		// The list header is the list's first row, and getScrollY measures scrolling by how far
		// this row has moved up.
		View header = getLayoutInflater().inflate(
				R.layout.user_profile_listview_header, list, false);
		list.addHeaderView(header);
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View footerView = inflater.inflate(R.layout.omnio_list_footer, list,
				false);
		list_footer = footerView.findViewById(R.id.omnio_list_footer);
		list_footer_spinner = footerView
				.findViewById(R.id.footer_spinner);
		// The footer starts with only the spinner visible; onLoaded switches to the end footer
		// once no more data remains.
		list_footer.setVisibility(View.GONE);
		list_footer_spinner.setVisibility(View.VISIBLE);
		list.addFooterView(footerView);
		// The adapter is keyed by this user's id and reports each load to onLoaded. The first page
		// is requested with params that carry the same id.
		adapter = new HubListAdapter(this, "userSpaces", user.getObjectId());
		adapter.addOnCloudLoadListener(this);
		list.setAdapter(adapter);
		adapter.setList(list);
		CloudCodeParams params = new CloudCodeParams();
		params.setUserid(user.getObjectId());
		adapter.loadFreshData(params);
		list.setOnScrollListener(this);

		// A second request, independent of the list load. On success the activity's user is
		// replaced and the box is refilled. On failure only a toast appears and the box keeps the
		// intent's data.
		CloudCalls.getFullUserInfo(user.getObjectId(),
				new CloudCalls.CallbackWrapper<OmnioUserDetails>() {

					@Override
					public void onResult(OmnioUserDetails result) {
						UserProfileActivity.this.user = result;
						holder.fill_data(result);
					}

					@Override
					public void onError(Exception e) {
						Toast.makeText(UserProfileActivity.this,
								"Could not fetch details", Toast.LENGTH_SHORT)
								.show();
					}

				});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retVal = true;
		switch (item.getItemId()) {
		// The Up arrow just finishes the activity, returning to whatever screen launched it.
		case android.R.id.home:
			finish();
			break;
		default:
			retVal = super.onOptionsItemSelected(item);

		}
		return retVal;
	}

	/**
	 * Left empty; only onScroll is needed, but the interface requires this method.
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Worked example: with headerHeight 300 and mMinHeaderHeight 100, scrollY 50 gives a
		// translation of -50, while scrollY 250 is capped at max(-250, -200) = -200.
		int scrollY = getScrollY();
		// Slide the profile box up with the list, but never below its minimum height
		user_profile_box.setTranslationY(Math.max(-scrollY, -headerHeight
				+ mMinHeaderHeight));
	}

	/**
	 * Returns how far the list has scrolled. It gives 0 when no rows exist yet, and headerHeight
	 * once the header row is off screen, which always reaches the clamp in onScroll. Otherwise it
	 * negates the first row's top, so a top of -40 gives 40.
	 */
	public int getScrollY() {
		View c = list.getChildAt(0);
		if (c == null) {
			return 0;
		}

		int firstVisiblePosition = list.getFirstVisiblePosition();
		if (firstVisiblePosition > 0) {
			return headerHeight;
		}

		return -c.getTop();
	}

	@Override
	public void onLoaded(int num_objects, Exception e, int taskid) {
		if (!adapter.has_more_data()) {
			list_footer_spinner.setVisibility(View.GONE);
			list_footer.setVisibility(View.VISIBLE);
		} else {
			list_footer_spinner.setVisibility(View.VISIBLE);
			list_footer.setVisibility(View.GONE);
		}

	}

	/**
	 * Static, so it holds no reference to the activity. Views are looked up once in the
	 * constructor, and fill_data can then be called any number of times.
	 */
	static public class ViewHolder {
		TextView userNameView;
		TextView createdAtView;
		TextView tagView;
		TextView karmaView;
		NetworkImageView profilePictureView;
		ImageLoader mImageLoader;
		Context context;

		public ViewHolder(View v, Context context) {
			userNameView = (TextView) v.findViewById(R.id.userprofile_name);
			createdAtView = (TextView) v.findViewById(R.id.profile_created);
			tagView = (TextView) v.findViewById(R.id.userprofile_tagline);
			karmaView = (TextView) v.findViewById(R.id.userprofile_karma);
            TextView karmaViewDummy = (TextView) v.findViewById(R.id.userprofile_karma_dummy);
            // The karma label does not depend on the user, so it is rendered once here from an
            // HTML string resource.
            karmaViewDummy.setText(Html.fromHtml(context.getString(R.string.userprofile_karma_text)));
			profilePictureView = (NetworkImageView) v
					.findViewById(R.id.userprofile_profileimage);
			// The same person icon is shown while the image loads and when the URL fails.
			profilePictureView
					.setErrorImageResId(R.drawable.ic_action_person_inv_50);
			profilePictureView
					.setDefaultImageResId(R.drawable.ic_action_person_inv_50);
			// Images load through the shared Volley singleton's loader rather than a per-screen
			// one.
			mImageLoader = VolleySingleton.getInstance(context).getImageLoader();
			this.context = context;
		}

		/**
		 * Expects a non-null user, since every field is read without checks.
		 */
		public void fill_data(OmnioUser user) {
			userNameView.setText(user.getName());
			createdAtView.setText(PrettifyInfo.dateString(user.getCreatedAt()));
			karmaView.setText(user.getKarmaString());
			profilePictureView.setImageUrl(user.getUserLargeImageURL(),
					mImageLoader);
			tagView.setText(user.getBio());
		}
	}

	/**
	 * With a null user nothing is launched and the call returns quietly.
	 */
	public static void startActivity(Context context, OmnioUser user) {
		if (user != null) {
			Intent i = new Intent(context, UserProfileActivity.class);
			i.putExtra(USER_DATA, user);
			context.startActivity(i);
		}
	}

	/**
	 * Returns null for a null user, so callers must check before starting it.
	 */
	public static Intent getStartActivityIntent(Context context, OmnioUser user) {
		return user == null ? null : new Intent(context,
				UserProfileActivity.class).putExtra(USER_DATA, user);
	}
}
