/*
 * Lists pulled notifications through the OmnioFragment loading code, with an adapter built for the
 * "hybridPullNotifications" call and empty cloud parameters. A clear-all button resets the
 * server-side count and then reloads the list. A successful first load with items also refreshes
 * the interaction count. The swipe layout is looked up only in onActivityCreated, which runs after
 * onCreateView, so both the click handler and the posted runnable find it set.
 */
package com.evdedex.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.evdedex.adapters.NotificationListAdapter;
import com.evdedex.adapters.OmnioAdapter;
import com.evdedex.network.CloudCalls;
import com.evdedex.network.CloudCodeParams;
import com.evdedex.notification.NotificationService;

import in.agora.R;

/**
 * A  fragment containing a simple view.
 */
public class NotificationActivityFragment extends OmnioFragment {
    SwipeRefreshLayout swipe;
    NotificationListAdapter adapter=null;
    @Override
    protected CloudCodeParams getCloudParams() {
        return new CloudCodeParams();
    }

    @Override
    protected String getDebugName() {
        return ("NotificationFragment");
    }

    @Override
    public void onLoaded(int num_objects,Exception e, int taskid) {
        super.onLoaded(num_objects, e, taskid);
        // Only task 0, with no error and at least one object, qualifies; an empty or failed load
        // leaves the count alone.
        if(taskid==0
                && e==null
                && num_objects>0)
        {
            // The activity is null once the fragment is detached, so a late load result skips the
            // refresh; the application context is used because it outlives the activity.
            Activity act=this.getActivity();
            if(null!=act)
                NotificationService.refreshInteractionCount(act.getApplicationContext());
        }
    }

    @Override
    protected OmnioAdapter<?> getOmnioAdapter() {

        adapter=new NotificationListAdapter(getActivity(),"hybridPullNotifications","hybridPullNotifications");
        return(adapter);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        swipe=(SwipeRefreshLayout)getView().findViewById(R.id.omnio_fragment_layout);
        // Posted so it runs after the view is laid out. The spinner shows only when the adapter
        // already holds rows, and this relies on getOmnioAdapter having set adapter before this
        // point.
        swipe.post(
                new Runnable() {
                    @Override
                    public void run() {
                        if(adapter.getCount()>0)
                            swipe.setRefreshing(true);
                    }
                }
        );
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.notificationactivity_fragment, container, false);

        View clearAllButton=view.findViewById(R.id.clear_all_notifications_button);
        clearAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The spinner stays on until the reset returns and refreshData reloads the list.
                swipe.setRefreshing(true);
                CloudCalls.resetNotificationCount(new CloudCalls.CallbackWrapper<Void>() {
                    @Override
                    public void onResult(Void result){
                        refreshData("clearNotifications");
                    }
                });
            }
        });

        ListView list=(ListView)view.findViewById(R.id.omnio_list);
        list.setDividerHeight(0);
        return view;
    }
}
