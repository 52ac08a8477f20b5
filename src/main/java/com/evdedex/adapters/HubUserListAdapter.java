/*
 * Lists hub users from a paged cloud query. Each row shows a photo, name and bio, plus a notice
 * that appears when the user may not post. Each row is registered for the activity's context menu,
 * and a plain tap opens that menu too, so the activity handles the actions on a user.
 */
package com.evdedex.adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evdedex.data.HubUser;
import com.evdedex.network.VolleyParseRequest;
import com.evdedex.network.VolleySingleton;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.google.gson.reflect.TypeToken;

import in.agora.R;

import java.util.ArrayList;

public class HubUserListAdapter extends OmnioAdapter<HubUser> {

    private static class ViewHolder {
        public TextView userNameView;
        public TextView userBioView;
        public NetworkImageView userImageView;
        public TextView allowedPostingView;
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            // Opening the menu by tap works only because getView registered this view for context
            // menus when it was inflated.
            activity.openContextMenu(view);

        }

    };

    ImageLoader mImageLoader;

    public HubUserListAdapter(Activity context, String classUrl, String tag) {
        super(context, R.layout.listitem_hubuser, classUrl, tag,
                new TypeToken<VolleyParseRequest.ResultObject<ArrayList<HubUser>>>() {
                }.getType());
        mImageLoader = VolleySingleton.getInstance(activity).getImageLoader();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        HubUser hubUser = getItem(position);
        // Same near-end prefetch rule as the other OmnioAdapter lists: with 10 items, positions 6
        // to 9 trigger it.
        if (position > getCount() - LIST_END_BUFFER && has_more_data()) {
            loadNextPage();
        }

        if (convertView == null) {
            convertView = View.inflate(activity, R.layout.listitem_hubuser, null);
            holder = new ViewHolder();
            holder.userNameView = (TextView) convertView.findViewById(R.id.user_name);
            holder.userBioView = (TextView) convertView.findViewById(R.id.user_bio);
            holder.userImageView = (NetworkImageView) convertView.findViewById(R.id.user_image);
            holder.allowedPostingView = (TextView) convertView.findViewById(R.id.user_allowed_to_post);

            holder.userImageView
                    .setDefaultImageResId(R.drawable.ic_action_person2);

            convertView.setOnClickListener(clickListener);

            // Registration happens once per inflated view, and recycled views keep it, so bound
            // rows are not registered again.
            activity.registerForContextMenu(convertView);

            convertView.setTag(holder);
        } else {
            // We are able to re-use the existing view. Get the view holder
            // back.
            holder = (ViewHolder) convertView.getTag();
        }

        // Both branches are needed because a recycled row may still show the notice from a user
        // who could not post.
        if (hubUser.isAllowedToPost()) {
            holder.allowedPostingView.setVisibility(View.GONE);
        } else {
            holder.allowedPostingView.setVisibility(View.VISIBLE);
        }

        holder.userImageView.setImageUrl(hubUser.getUserImageURL(),
                mImageLoader);
        holder.userNameView.setText(hubUser.getName());
        holder.userBioView.setText(hubUser.getBio());
        return convertView;
    }

}
