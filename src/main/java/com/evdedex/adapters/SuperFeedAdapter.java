/*
 * Shows a mixed feed in which each SuperFeed item is drawn as a post row or a share row according
 * to its type string, with a placeholder for types it does not recognize. View types are the
 * indexes of SuperFeed.TYPES plus one extra slot, so recycled views are reused only for items of
 * the same kind. getView creates and tags a FeedPost or FeedShare holder on first use and rebinds
 * the tagged holder on reuse, and near the end of the list it asks for the next page.
 */
package com.evdedex.adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.evdedex.adapters.ViewHolders.FeedPost;
import com.evdedex.adapters.ViewHolders.FeedShare;
import com.evdedex.data.SuperFeed;
import com.evdedex.network.VolleyParseRequest;
import com.google.gson.reflect.TypeToken;

import in.agora.R;

import java.util.ArrayList;

public class SuperFeedAdapter extends OmnioAdapter<SuperFeed> {

    private boolean displayHub = true;

    public void setDisplayHub(boolean dh){
        displayHub = dh;
    }

    public SuperFeedAdapter(Activity activity, String cloudFunction, String parseLabel){
        super(activity, android.R.layout.activity_list_item/*DOESNT MATTER*/, cloudFunction, parseLabel, new TypeToken<VolleyParseRequest.ResultObject<ArrayList<SuperFeed>>>(){}.getType());
    }

    @Override
    public int getViewTypeCount() {
        // One extra type for items whose type matches none of TYPES.
        return SuperFeed.TYPES.length + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // Returns the index of the matching entry in TYPES, or TYPES.length when none matches;
        // equals is called on the TYPES entry, so a null item type also falls into the extra slot.
        int index = 0;
        for(String legalType : SuperFeed.TYPES){
            if(legalType.equals(getItem(position).type)) return index;
            index++;
        }
        return index;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Asks for the next page when the row is within LIST_END_BUFFER of the end and more data
        // is expected.
        if (position > getCount() - LIST_END_BUFFER && has_more_data()) loadNextPage();
        final SuperFeed feedItem = getItem(position);

        final int type = getItemViewType(position);
        View v;
        if(convertView == null){
            // Index 0 is drawn as a post from feedItem.post; indexes 1 and 2 share FeedShare,
            // which binds the whole item.
            switch (type){
                case 0:{
                    FeedPost postHolder = new FeedPost(activity, false);
                    // Copied at creation; recycled holders keep the value they were made with.
                    postHolder.displayHub = displayHub;
                    postHolder.onBindViewHolder(feedItem.post);
                    v = postHolder.getRootView();
                    // The holder is stored in the tag so that a recycled view can be rebound
                    // without new lookups.
                    v.setTag(postHolder);
                    break;
                }
                case 1:
                case 2:{
                    FeedShare shareHolder = new FeedShare(activity);
                    shareHolder.onBindViewHolder(feedItem);
                    v = shareHolder.rootView;
                    v.setTag(shareHolder);
                    break;
                }
                default:{
                    //Unknown types get an empty placeholder view
                    v = View.inflate(activity, R.layout.listitem_empty, null);
                }
            }

        }
        else{
            // ListView only recycles a view into a position of the same view type, so the tag
            // matches the case, and placeholder views need no rebinding.
            v = convertView;
            switch (type){
                case 0:{
                    FeedPost postHolder = (FeedPost) convertView.getTag();
                    postHolder.onBindViewHolder(feedItem.post);
                    break;
                }
                case 1:
                case 2:{
                    FeedShare shareHolder = (FeedShare) convertView.getTag();
                    shareHolder.onBindViewHolder(feedItem);
                    break;
                }
            }
        }
        return v;
    }
}
