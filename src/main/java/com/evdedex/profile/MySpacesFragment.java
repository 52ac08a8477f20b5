/*
 * Lists the current user's spaces using the shared OmnioFragment list handling, with a
 * HubListAdapter given "getMySpaces" and "myhubfeed". Requests include the device location when
 * OmnioLocationCache has one and leave it out otherwise.
 */
package com.evdedex.profile;

import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evdedex.adapters.HubListAdapter;
import com.evdedex.adapters.OmnioAdapter;
import com.evdedex.network.CloudCodeParams;
import com.evdedex.ui.OmnioFragment;
import com.evdedex.utility.OmnioLocationCache;

import in.agora.R;

public class MySpacesFragment extends OmnioFragment {
    @Override
    protected CloudCodeParams getCloudParams() {
        // Get a location
        Location l = OmnioLocationCache.getApplicableLocation(getActivity());

        CloudCodeParams params = new CloudCodeParams();
        // Having no location is a normal case, and the params are still returned so the request
        // proceeds without it.
        if (l != null) {
            params.setLocation(l, false);
        }

        return params;
    }

    @Override
    protected String getDebugName() {
        return "MySpacesFragment";
    }

    @Override
    protected String getAnalyticsScreenName() {
        return "My Spaces";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Reuses the hub list layout from the main screen, with nothing added or hidden.
        View view = inflater.inflate(R.layout.mainactivity_hubfragment, container, false);
        return view;
    }

    @Override
    protected OmnioAdapter<?> getOmnioAdapter() {
        HubListAdapter adapter = new HubListAdapter(getActivity(), "getMySpaces", "myhubfeed");
        return adapter;
    }
}
