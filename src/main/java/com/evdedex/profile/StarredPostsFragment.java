/*
 * Lists the posts the current user has starred, reusing the main post layout with its floating
 * post button removed and card divider spacing applied. The adapter is a PostListAdapter given
 * "myStarredPosts" and the signed-in user's object id. Requests carry the device location when one
 * is available and omit it otherwise.
 */
package com.evdedex.profile;

import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.evdedex.adapters.OmnioAdapter;
import com.evdedex.adapters.PostListAdapter;
import com.evdedex.network.CloudCodeParams;
import com.evdedex.ui.OmnioFragment;
import com.evdedex.utility.OmnioLocationCache;
import com.melnykov.fab.FloatingActionButton;
import com.parse.ParseUser;

import in.agora.R;

public class StarredPostsFragment extends OmnioFragment {
    @Override
    protected CloudCodeParams getCloudParams() {
        // Get a location
        Location l = OmnioLocationCache.getApplicableLocation(getActivity());

        CloudCodeParams params = new CloudCodeParams();
        if (l != null) {
            params.setLocation(l, false);
        }

        return params;
    }

    @Override
    protected String getDebugName() {
        return "StarredPostsFragment";
    }

    @Override
    protected String getAnalyticsScreenName() {
        return "Starred Posts";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.mainactivity_postfragment, container, false);

        FloatingActionButton fab = (FloatingActionButton) view.findViewById(R.id.postButton);
        // GONE removes the button from the layout, so it neither shows nor takes space.
        fab.setVisibility(View.GONE);

        ListView list = (ListView) view.findViewById(R.id.omnio_list);
        // Uses the card divider dimension so spacing matches the other card lists.
        list.setDividerHeight(getResources().getDimensionPixelSize(R.dimen.card_list_divider));
        return view;
    }

    @Override
    protected OmnioAdapter<?> getOmnioAdapter() {
        // Requires a signed-in Parse user, since the object id is read from getCurrentUser when
        // the adapter is built.
        PostListAdapter adapter = new PostListAdapter(getActivity(), "myStarredPosts", ParseUser.getCurrentUser().getObjectId());
        return adapter;
    }
}
