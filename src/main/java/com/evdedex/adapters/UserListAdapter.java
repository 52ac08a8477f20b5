/*
 * Shows a list of users, one row each with name, bio and picture, and opens a user's profile when
 * a row is tapped. The superclass is given the cloud function name, a label and a Gson type token,
 * so it can fetch pages and parse each result into a list of OmnioUser. getView binds one row and
 * asks for the next page when the row is near the end of the loaded data. Rows are recycled
 * through a ViewHolder kept in each row's tag.
 */
package com.evdedex.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evdedex.data.OmnioUser;
import com.evdedex.network.VolleyParseRequest;
import com.evdedex.network.VolleySingleton;
import com.evdedex.profile.UserProfileActivity;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.google.gson.reflect.TypeToken;

import in.agora.R;

import java.util.ArrayList;

public class UserListAdapter extends OmnioAdapter<OmnioUser> {
    /**
     * Shared Volley image loader, handed to every row's NetworkImageView so avatar requests go
     * through one loader.
     */
    ImageLoader mImageLoader;

    public UserListAdapter(Activity activity, String cloudFunctionName, String cloudLabel){
        // The anonymous TypeToken subclass keeps the full generic type
        // ResultObject<ArrayList<OmnioUser>> at runtime, which erasure would otherwise drop, so
        // Gson can build typed users from the response.
        super(activity,R.layout.listitem_user,cloudFunctionName,cloudLabel,new TypeToken<VolleyParseRequest.ResultObject<ArrayList<OmnioUser>>>() {}.getType());
        mImageLoader = VolleySingleton.getInstance(activity).getImageLoader();
    }

    /**
     * Caches a row's child views so findViewById runs once per inflated row instead of on every
     * bind.
     */
    private static class ViewHolder {
        public TextView userNameView;
        public TextView userBioView;
        public NetworkImageView userImageView;
    }

    @Override
    @SuppressLint("InflateParams")
    public View getView(int position, View convertView, ViewGroup parent) {
        OmnioUser currentUser = getItem(position);

        // Paging trigger: with, say, 50 loaded items and a buffer of 5, binding rows 46 to 49
        // calls loadNextPage while has_more_data() is true.
        if (position > getCount()-LIST_END_BUFFER && this.has_more_data()) {// Near the end of the list, so queue up the next page of users.
            loadNextPage();
        }

        ViewHolder holder;
        if (convertView == null) {
            //Inflate the view from a predefined XML layout
            convertView = View.inflate(activity, R.layout.listitem_user, null);

            holder = new ViewHolder();
            holder.userNameView = (TextView) convertView.findViewById(R.id.user_name);
            holder.userBioView = (TextView) convertView.findViewById(R.id.user_bio);
            holder.userImageView = (NetworkImageView) convertView.findViewById(R.id.user_image);

            // Picture shown until the network image for this row is loaded.
            holder.userImageView.setDefaultImageResId(R.drawable.ic_action_person2);

            //Set item click listener on entire list item (opens the user's profile)
            convertView.setOnClickListener(clickListener);

            // Storing the holder in the tag lets the else branch below recover it when the row is
            // recycled.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();//Reuse existing ViewHolder
        }

        //Update text fields and image
        holder.userImageView.setImageUrl(currentUser.getUserImageURL(), mImageLoader);
        holder.userNameView.setText(currentUser.getName());
        holder.userBioView.setText(currentUser.getBio());

        return convertView;
    }

    /**
     * One listener serves every row; it resolves the user from the clicked view at click time, so
     * a recycled row opens the user it currently shows.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            OmnioUser currentUser = getDataItem(view);
            UserProfileActivity.startActivity(activity, currentUser);
        }
    };
}
