/*
 * Shows suggested hubs as light list rows with a name, distance text, photo and favorite
 * indicator, and asks for more pages as the end of the list nears. getView binds each row through
 * a ViewHolder kept in the row's tag, and the image loader from VolleySingleton fetches the hub
 * photos.
 */
package com.evdedex.adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evdedex.data.OmnioHub;
import com.evdedex.network.VolleyParseRequest;
import com.evdedex.network.VolleySingleton;
import com.evdedex.utility.PrettifyInfo;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.google.gson.reflect.TypeToken;

import in.agora.R;

import java.util.ArrayList;

public class SuggestedHubListAdapter extends OmnioAdapter<OmnioHub>{

    ImageLoader mImageLoader;
    public SuggestedHubListAdapter(Activity context, String cloudFunction, String parseLabel){
        super(context, R.layout.listitem_hub, cloudFunction, parseLabel, new TypeToken<VolleyParseRequest.ResultObject<ArrayList<OmnioHub>>>(){}.getType());
        // Shared Volley image loader used by each row's NetworkImageView.
        mImageLoader = VolleySingleton.getInstance(activity).getImageLoader();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        OmnioHub hub = getItem(position);
        // Calls loadNextPage when the row is within LIST_END_BUFFER of the end and more data is
        // expected.
        if (position > getCount() - LIST_END_BUFFER && has_more_data()) loadNextPage();

        ViewHolder holder;
        if(convertView == null){
            // Rows inflate listitem_hub_light rather than the layout given to the superclass.
            convertView = View.inflate(activity, R.layout.listitem_hub_light, null);
            holder = new ViewHolder();
            holder.hubNameView =    (TextView)            convertView.findViewById(R.id.hubitem_hubtext);
            holder.locationView =   (TextView)            convertView.findViewById(R.id.hubitem_locationtext);
            holder.imageView =      (NetworkImageView)    convertView.findViewById(R.id.hubitem_image);
            holder.noFavoriteView = (TextView)            convertView.findViewById(R.id.hubitem_nofavorite);

            // The group icon stands in before a photo loads, when the URL is null and when loading
            // fails.
            holder.imageView.setErrorImageResId(R.drawable.ic_action_group);
            holder.imageView.setDefaultImageResId(R.drawable.ic_action_group);
            convertView.setTag(holder);
        }else{
            holder = (ViewHolder) convertView.getTag();
        }

        holder.hubNameView.setText(hub.getName());

        holder.locationView.setText(PrettifyInfo.distanceString(hub.getDistance()));

        holder.imageView.setImageUrl(hub.getPhotoURL(), mImageLoader);
        // The favorite display goes through the same HubListAdapter method as that adapter's rows.
        HubListAdapter.setFavoriteState(hub, holder.noFavoriteView, null);
        return convertView;
    }

    private static class ViewHolder{
        public TextView hubNameView;
        public TextView locationView;
        public NetworkImageView imageView;
        public TextView noFavoriteView;
    }
}
