/*
 * Lists posts by creating a FeedPost view holder for each row and giving it the displayHub flag,
 * which stays true unless setDisplayHub turns it off; the type token describes results as a
 * ResultObject holding an ArrayList of OmnioPost.
 */
package com.evdedex.adapters;

import android.app.Activity;
import android.view.ViewGroup;

import com.evdedex.adapters.ViewHolders.FeedPost;
import com.evdedex.data.OmnioPost;
import com.evdedex.network.VolleyParseRequest;
import com.google.gson.reflect.TypeToken;

import in.agora.R;

import java.util.ArrayList;

public class PostListAdapter extends OmnioAdapter<OmnioPost> {


    private boolean displayHub = true;

    public void setDisplayHub(boolean dh){
        displayHub = dh;
    }

    public PostListAdapter(Activity context, String cloudFunction, String parseLabel){
        super(context, R.layout.listitem_post, cloudFunction, parseLabel, new TypeToken<VolleyParseRequest.ResultObject<ArrayList<OmnioPost>>>(){}.getType());
    }

    @Override
    public FeedPost onCreateViewHolder(OmnioPost item, ViewGroup parent) {
        FeedPost fp =  new FeedPost(activity, false);
        // Copied into the holder when it is created; a later setDisplayHub call does not change
        // holders already made.
        fp.displayHub = displayHub;
        return fp;
    }

}
