/*
 * Lists posts from the cloud function named by the CLOUD_NAME argument. It uses the current
 * applicable location when one exists, and hides the post button. The name is read in onCreate,
 * and getOmnioAdapter needs it.
 */
package com.evdedex.teammode;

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

import in.agora.R;

public class GenericPostsFragment extends OmnioFragment {

    /**
     * Null until onCreate reads the arguments, so an adapter built before then would get a null
     * name.
     */
    String cloudFunction;

    @Override
    protected OmnioAdapter<?> getOmnioAdapter() {
        // The function name is passed as both of the adapter's string arguments.
        PostListAdapter adapter = new PostListAdapter(getActivity(),
                cloudFunction, cloudFunction);
        return adapter;
    }

    @Override
    protected com.evdedex.network.CloudCodeParams getCloudParams() {
        // If no location is available, the params go out without one.
        Location current = OmnioLocationCache
                .getApplicableLocation(getActivity());
        CloudCodeParams params = new CloudCodeParams();
        if (current != null)
            params.setLocation(current, false);
        return params;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires arguments to be set. AgoraActivity always sets them when it creates the
        // fragment, and the framework restores them on recreation.
        cloudFunction = getArguments().getString(
                AgoraActivity.CLOUD_NAME);
    }

    @Override
    protected String getDebugName() {
        return "GenericPostsFragment";
    }

    @Override
    protected String getAnalyticsScreenName() {
        return "Generic Posts";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The base class's return value is discarded; the layout inflated below is returned
        // instead.
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(
                R.layout.mainactivity_postfragment, container, false);
        FloatingActionButton button = (FloatingActionButton) view.findViewById(R.id.postButton);
        // The post button is hidden on this list.
        button.setVisibility(View.GONE);
        ListView list = (ListView) view.findViewById(R.id.omnio_list);
        // The divider height comes from the card divider dimension resource.
        list.setDividerHeight(getResources().getDimensionPixelSize(R.dimen.card_list_divider));
        return view;
    }
}
