/*
 * Lists hubs from a paged cloud query through OmnioAdapter. Each row shows the hub's name,
 * distance, photo, member count, a context line and a follow toggle. Tapping a row opens the hub
 * screen. Tapping the toggle flips the hub's favorite flag in memory, sends the matching cloud
 * call, shows a toast and redraws the button. The static setFavoriteState is the single place that
 * turns a hub's favorite flag and count into the label, color and checked state, and it skips any
 * view passed as null.
 */
package com.evdedex.adapters;

import android.app.Activity;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.evdedex.data.OmnioHub;
import com.evdedex.network.CloudCalls;
import com.evdedex.network.VolleyParseRequest;
import com.evdedex.network.VolleySingleton;
import com.evdedex.ui.HubActivity;
import com.evdedex.utility.AnalyticsManager;
import com.evdedex.utility.OmnioLocationCache;
import com.evdedex.utility.PrettifyInfo;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.google.gson.reflect.TypeToken;

import in.agora.R;

import java.util.ArrayList;
import java.util.Date;

public class HubListAdapter extends OmnioAdapter<OmnioHub> {

    /**
     * Label shown on the toggle when the hub is not a favorite; UNSUBSCRIBE is shown when it is.
     */
    public static final String SUBSCRIBE = "+ Follow";
    public static final String UNSUBSCRIBE = "Unfollow";

    private View.OnClickListener hubItemClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            // Finds the hub from the row's position in the ListView, so setList must have been
            // called first.
            OmnioHub hub = getDataItem(view);
            HubActivity.startActivity(activity, hub);
        }

    };

    private View.OnClickListener favoriteClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            AnalyticsManager.sendEvent("Hub List Item", "buttonpressed", "favorite");
            OmnioHub hub = getDataItem(view);
            // The local flag is flipped before the cloud call, so the setFavoriteState call at the
            // end draws the new state right away.
            if (hub.getFavorite()) {
                hub.setFavorite(false);
                CloudCalls.unFavorite(hub.getObjectId());
                Toast toast = Toast.makeText(activity,
                        activity.getResources().getString(R.string.toast_removespread), Toast.LENGTH_SHORT);
                toast.show();
            } else {
                hub.setFavorite(true);
                // Following also sends a location from OmnioLocationCache, whereas unfollowing
                // sends only the object id.
                CloudCalls.favorite(hub.getObjectId(), OmnioLocationCache.getApplicableLocation(activity));
                Toast toast = Toast.makeText(activity,
                        activity.getResources().getString(R.string.toast_addspread), Toast.LENGTH_SHORT);
                toast.show();
            }
            // The toggle's tag is the row's ViewHolder (set in getView), which gives this handler
            // the member-count text next to the button.
            ViewHolder tag = ((ViewHolder) view.getTag());
            setFavoriteState(hub, tag.noFavoriteView, tag.hubitem_favorite);
        }
    };

    /**
     * Caches the row's child views so that recycled rows skip findViewById.
     */
    private static class ViewHolder {
        public TextView hubNameView;
        public TextView locationView;
        public NetworkImageView imageView;
        public TextView subtextView;
        public TextView noFavoriteView;
        public CompoundButton hubitem_favorite;
    }

    ImageLoader mImageLoader;

    public HubListAdapter(Activity context, String classUrl, String tag) {
        // The anonymous TypeToken subclass keeps the full generic type, so the base adapter can
        // parse each page as a ResultObject holding an ArrayList of OmnioHub.
        super(context, R.layout.listitem_hub, classUrl, tag, new TypeToken<VolleyParseRequest.ResultObject<ArrayList<OmnioHub>>>() {
        }.getType());
        mImageLoader = VolleySingleton.getInstance(activity).getImageLoader();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        OmnioHub hub = getItem(position);
        // With LIST_END_BUFFER 5 and 30 items, positions 26 to 29 ask for the next page.
        if (position > getCount() - LIST_END_BUFFER && has_more_data()) {
            loadNextPage();
        }

        if (convertView == null) {
            convertView = View.inflate(activity, R.layout.listitem_hub, null);
            holder = new ViewHolder();
            holder.hubNameView = (TextView) convertView.findViewById(R.id.hubitem_hubtext);
            holder.locationView = (TextView) convertView.findViewById(R.id.hubitem_locationtext);
            holder.hubitem_favorite = ((CompoundButton) convertView.findViewById(R.id.hubitem_favorite));
            holder.imageView = (NetworkImageView) convertView.findViewById(R.id.hubitem_image);
            holder.noFavoriteView = ((TextView) convertView.findViewById(R.id.hubitem_nofavorite));
            holder.subtextView = (TextView) convertView.findViewById(R.id.hubitem_subtext);

            // Both listeners are shared fields, and they find their hub through getDataItem rather
            // than through data captured per row.
            convertView.setOnClickListener(hubItemClickListener);
            holder.hubitem_favorite.setOnClickListener(favoriteClickListener);

            holder.imageView.setErrorImageResId(R.drawable.ic_action_group);
            holder.imageView.setDefaultImageResId(R.drawable.ic_action_group);

            // Remember this view in the holder class
            convertView.setTag(holder);
            // Tagging the button with the same holder is what favoriteClickListener depends on
            // when it casts view.getTag().
            holder.hubitem_favorite.setTag(holder);
        } else {
            // We are able to re-use the existing view. Get the view holder
            // back.
            holder = (ViewHolder) convertView.getTag();
        }
        holder.hubNameView.setText(hub.getName());
        holder.locationView.setText(PrettifyInfo.distanceString(hub.getDistance()));
        String lastpost = hub.getLastPostText();
        String lastuser = hub.getLastPostUsername();
        Date lastpostTime = hub.getLastPostTime();

        // Order of choice: a followed hub with both last-post text and author shows "user: post".
        // Otherwise the description is shown, then the last update time, and finally the creation
        // date.
        if (hub.getFavorite() && lastpost != null && lastuser != null)
            holder.subtextView.setText(lastuser + ": " + lastpost);
        else if (hub.descriptionPresent())
            holder.subtextView.setText(hub.getDescription());
        else if (lastpostTime != null)
            holder.subtextView.setText("Last updated: " + PrettifyInfo.dateString(lastpostTime));
        else holder.subtextView.setText("Made " + PrettifyInfo.dateString(hub.getCreatedAt()));

        holder.imageView.setImageUrl(hub.getPhotoURL(), mImageLoader);

        // This runs on every bind because a recycled row still shows the previous hub's count and
        // toggle state.
        setFavoriteState(hub, holder.noFavoriteView, holder.hubitem_favorite);
        return convertView;

    }

    /**
     * Only a count of exactly 1 uses the singular, so 1 gives "1 member," while 0 or 2 give "0
     * members," and "2 members,". The colors come from the button's own context, so the method
     * needs no adapter instance.
     */
    public static void setFavoriteState(OmnioHub hub, TextView textView, CompoundButton hubitem_favorite) {
        if (textView != null) {
            if (hub.getFavoriteCount() == 1) {
                textView.setText(Integer.toString(hub.getFavoriteCount()) + " member,");
            } else {
                textView.setText(Integer.toString(hub.getFavoriteCount()) + " members,");
            }
        }
        if (hubitem_favorite != null) {
            Resources resources = hubitem_favorite.getContext().getResources();

            if (hub.getFavorite()) {
                hubitem_favorite.setChecked(true);
                hubitem_favorite.setTextColor(resources.getColor(android.R.color.white));
                hubitem_favorite.setText(UNSUBSCRIBE);
            } else {
                hubitem_favorite.setChecked(false);
                hubitem_favorite.setTextColor(resources.getColor(R.color.omnio_color_primarydark));
                hubitem_favorite.setText(SUBSCRIBE);
            }
        }
    }
}
