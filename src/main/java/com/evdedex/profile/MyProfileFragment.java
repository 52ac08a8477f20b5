/*
 * Shows the signed-in user's profile header (name, tagline, picture and karma) above a list of
 * their own posts, and lets the user edit the name, tagline and picture. The header is filled at
 * once from the locally cached Parse user, then filled again when CloudCalls.getFullUserInfo
 * returns full details. Each edit reports through the shared callback field, which dismisses any
 * progress dialog, shows a toast and refetches the user so the header shows the saved change.
 * Picking, cropping and deleting the picture is done by BitmapInputGetter, which needs
 * onActivityResult and onSaveInstanceState forwarded to it.
 */
package com.evdedex.profile;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.evdedex.adapters.MyProfilePostListAdapter;
import com.evdedex.adapters.OmnioAdapter;
import com.evdedex.adapters.PostListAdapter;
import com.evdedex.data.OmnioUser;
import com.evdedex.data.OmnioUserDetails;
import com.evdedex.help.HelpActivity;
import com.evdedex.network.CloudCalls;
import com.evdedex.network.CloudCodeParams;
import com.evdedex.ui.OmnioFragment;
import com.evdedex.utility.AnalyticsManager;
import com.evdedex.utility.BitmapInputGetter;
import com.evdedex.utility.OmnioLocationCache;
import com.android.volley.toolbox.NetworkImageView;
import com.parse.ParseFile;
import com.parse.ParseUser;

import in.agora.R;

public class MyProfileFragment extends OmnioFragment {
    private String userId;
    OmnioUser user;

    View header = null;
    TextView userNameView;
    TextView tagView;
    private NetworkImageView profilePictureView;
    /**
     * Binds user data into the header views; fill_data runs first with the cached user and again
     * with each fetched result.
     */
    UserProfileActivity.ViewHolder holder;
    BitmapInputGetter imageGetter;
    /**
     * Captured in onAttach and used for dialogs, toasts and the location lookup, including inside
     * callbacks that run after asynchronous calls finish.
     */
    FragmentActivity activity;
    ProgressDialog progressDialog;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = (FragmentActivity) activity;
    }

    @Override
    protected String getDebugName() {
        return "MyProfileFragment";
    }

    @Override
    protected String getAnalyticsScreenName() {
        return "My Profile Details";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.mydetails_profilefragment, container, false);

        // Inflated without a parent because addHeaderView attaches it to the list at the end of
        // this method.
        View header = inflater.inflate(R.layout.myprofile_user_details_header, null, false);
        userNameView = (TextView) header.findViewById(R.id.userprofile_name);
        tagView = (TextView) header.findViewById(R.id.userprofile_tagline);
        profilePictureView = (NetworkImageView) header.findViewById(R.id.userprofile_profileimage);

        header.findViewById(R.id.userprofile_karma_box).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HelpActivity.startKarmaHelpActivity(getActivity());
            }
        });

        userNameView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                editName(view);
                AnalyticsManager.sendEvent("myprofile", "editname", "buttonpressed");
            }
        });
        tagView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                editTag(view);
                AnalyticsManager.sendEvent("myprofile", "edittag", "buttonpressed");
            }
        });
        profilePictureView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // imageGetter is created in onActivityCreated, which runs after this view is
                // built, so a tap relies on that having happened first.
                imageGetter.startImageOptions();
                AnalyticsManager.sendEvent("myprofile", "editpic", "buttonpressed");
            }
        });

        holder = new UserProfileActivity.ViewHolder(header, activity);

        // Wraps the cached current user so the header shows data immediately; its object id is
        // also what fetchUserObject queries.
        user = new OmnioUser(ParseUser.getCurrentUser());
        holder.fill_data(user);


        fetchUserObject();

        ListView list = (ListView) view.findViewById(R.id.omnio_list);
        list.setDividerHeight(getResources().getDimensionPixelSize(R.dimen.card_list_divider));
        list.setPadding(0, 0, 0, 0);
        list.addHeaderView(header);


        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Passes the bundle on so that the constructor in onActivityCreated, which receives
        // savedInstanceState, can read it back after recreation.
        imageGetter.onSaveInstanceState(bundle);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Built here rather than in onCreateView because it takes the fragment and the saved
        // bundle; it targets profilePictureView at 256 by 256.
        imageGetter = new BitmapInputGetter(this, profilePictureView, 256, 256, savedInstanceState);
        imageGetter.setPerformCrop(true, 1, 1);

        imageGetter.setImageSelectedListener(new BitmapInputGetter.ImageSelectedListener() {
            @Override
            public void onSelectionComplete(Bitmap selectedImage) {
                editProfilePic(selectedImage);
            }
        });

        imageGetter.setDeleteListener(new BitmapInputGetter.ImageDeletedListener() {
            @Override
            public void onDeleteSelected() {
                // A deletion is signalled as a null bitmap, which editProfilePic turns into a
                // changeProfilePicture call with no file.
                editProfilePic(null);
            }
        });
    }

    @Override
    protected void refreshData(String source) {
        // Updates the header before the base class refreshes the post list.
        fetchUserObject();
        super.refreshData(source);
    }

    private void fetchUserObject(){
        // Refreshes the cached Parse user in the background without waiting for it; the header is
        // updated from getFullUserInfo below.
        ParseUser.getCurrentUser().fetchInBackground();
        CloudCalls.getFullUserInfo(user.getObjectId(), new CloudCalls.CallbackWrapper<OmnioUserDetails>() {
            @Override
            public void onResult(OmnioUserDetails result) {

                // The response can arrive after the fragment is detached, and skipping the update
                // then keeps it from touching views that are no longer shown.
                if (isAdded()) {
                    // Update the user data
                    user = result;
                    holder.fill_data(result);
                }
            }

            @Override
            public void onError(Exception e) {

                Toast.makeText(activity.getApplicationContext(), "Could not fetch details", Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        // Forwarded first so that image pick or crop results reach BitmapInputGetter, which then
        // fires the selected or deleted listener.
        imageGetter.onActivityResultProxy(requestCode, resultCode, imageReturnedIntent);
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
    }

    private void editProfilePic(final Bitmap selectedBitmap) {
        // Shown before either branch so that uploads and deletions both display progress; the
        // shared callback dismisses it, or onError below does if the upload fails.
        progressDialog = ProgressDialog.show(activity, "", "Updating..", true);
        if(selectedBitmap != null) {
            // There are two steps: the bitmap is uploaded as a ParseFile, and that file is then
            // set as the profile picture, with the progress dialog staying up across both.
            CloudCalls.uploadImageToParse(selectedBitmap, new CloudCalls.CallbackWrapper<ParseFile>() {
                @Override
                public void onError(Exception e) {
                    progressDialog.dismiss();
                    Toast.makeText(activity.getApplicationContext(), "Error saving image", Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onResult(ParseFile result) {
                    Toast.makeText(activity.getApplicationContext(), "Photo uploaded successfully", Toast.LENGTH_SHORT).show();
                    CloudCalls.changeProfilePicture(result, callback);
                }
            });
        }
        else
            CloudCalls.changeProfilePicture(null, callback);

    }

    private void editTag(View v){
        // user.getBio is the last fetched or cached value, and the shared callback refetches the
        // user after a successful change.
        new MyProfileEditTagDialog(callback, user.getBio())
                .show(activity);
    }

    private void editName(View v){
        new MyProfileEditNameDialog(callback, user.getName())
                .show(activity);
    }

    /**
     * Shared completion handler for name, tagline and picture changes. progressDialog is
     * null-checked because only picture edits create it.
     */
    CloudCalls.CallbackWrapper<Void> callback = new CloudCalls.CallbackWrapper<Void>(){
        @Override
        public void onResult(Void result) {
            if(progressDialog != null)
                progressDialog.dismiss();
            AnalyticsManager.sendEvent("myprofile", "cloudresponse", "successful");
            Toast.makeText(activity.getApplicationContext(), "Data saved successfully", Toast.LENGTH_SHORT).show();
            // Refetches so the header shows the values the server stored rather than what was
            // typed.
            fetchUserObject();
        }

        @Override
        public void onError(Exception e) {
            if(progressDialog != null)
                progressDialog.dismiss();
            AnalyticsManager.sendEvent("myprofile", "cloudresponse", "error");
            Toast.makeText(activity.getApplicationContext(), "Error updating field", Toast.LENGTH_SHORT).show();
        }
    };

    @Override
    protected CloudCodeParams getCloudParams() {
        // Location is optional, so with no applicable location the params are sent without one.
        Location l = OmnioLocationCache.getApplicableLocation(activity);
        CloudCodeParams params = new CloudCodeParams();
        if(l != null)
            params.setLocation(l, false);
        return params;
    }

    @Override
    protected OmnioAdapter<?> getOmnioAdapter() {
        // Supplies the list shown beneath the profile header.
        PostListAdapter adapter = new MyProfilePostListAdapter(activity, "getMyPosts", "mystarredposts");
        return adapter;
    }
}
