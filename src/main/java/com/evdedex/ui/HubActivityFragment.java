/*
 * Supplies the hub-specific pieces of an OmnioFragment feed: a debug name, the cloud parameters
 * and a SuperFeedAdapter tied to the hub's object id. onCreateView takes the hub from the hosting
 * HubActivity, so the fragment must be hosted there, and it wires the floating button to post
 * creation. A successful post returns CREATE_POST with RESULT_OK, which triggers a refresh.
 */
package com.evdedex.ui;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.evdedex.adapters.OmnioAdapter;
import com.evdedex.adapters.SuperFeedAdapter;
import com.evdedex.create.CreatePostActivity;
import com.evdedex.data.OmnioHub;
import com.evdedex.network.CloudCodeParams;
import com.evdedex.utility.AnalyticsManager;
import com.evdedex.utility.OmnioLocationCache;
import com.melnykov.fab.FloatingActionButton;

import in.agora.R;

public class HubActivityFragment extends OmnioFragment
{
	FloatingActionButton postButton;
	SwipeRefreshLayout swipe;
	OmnioHub hub;
	private static final int CREATE_POST = 111;

	@Override
	protected String getDebugName()
	{
		// Depends on hub, which onCreateView assigns, so it must be called after the view is
		// created.
		return "Hub: " + hub.getObjectId();
	}

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,  Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// Read from the activity's field rather than from the fragment arguments.
		hub = ((HubActivity)getActivity()).hub;
		View view = inflater.inflate(R.layout.hubactivity_fragment, container, false);
		swipe = (SwipeRefreshLayout) view.findViewById(R.id.omnio_fragment_layout);
		ListView listView = (ListView)view.findViewById(R.id.omnio_list);
		listView.setDividerHeight(getResources().getDimensionPixelSize(R.dimen.card_list_divider));
		postButton = (FloatingActionButton)view.findViewById(R.id.postButton);
		postButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				AnalyticsManager.sendEvent(getAnalyticsScreenName(), "button", "post");
				createPost();
			}
		});
		
		return view;
	}
	
	void createPost()
	{
		Location myLoc = OmnioLocationCache.getApplicableLocation(getActivity());
		// Posting needs a location; without one only a toast is shown and nothing is launched.
		if (myLoc == null)
		{
			Toast.makeText(getActivity(), "Please try again after your location appears.", Toast.LENGTH_LONG).show();
		}
		else
		{
			CreatePostActivity.startActivity(this, hub, CREATE_POST);
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Only a successful create-post result refreshes; cancelled results and other request
		// codes just fall through to the superclass.
		if (requestCode == CREATE_POST && resultCode == Activity.RESULT_OK)
		{
			refreshData("PostCreated");
			swipe.setRefreshing(true);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	protected CloudCodeParams getCloudParams()
	{
		Location current = OmnioLocationCache.getApplicableLocation(getActivity());
		CloudCodeParams params = null;
		// Returns null when either the hub or a location is missing; otherwise the params carry
		// the location and the hub id.
		if (hub != null && current != null)
		{
			params = new CloudCodeParams();  
			params.setLocation(current, false);
			params.setHubid(hub.getObjectId());
		}
		return params;
	}

	@Override
	protected OmnioAdapter<?> getOmnioAdapter()
	{
		 // The adapter is given the feed name and this hub's object id, and the next line turns
		 // off showing the hub on its items.
		 SuperFeedAdapter adapter = new SuperFeedAdapter(getActivity(), "getSuperSpaceFeed", hub.getObjectId());
		 adapter.setDisplayHub(false);
		 return adapter;
	}
}
