/*
 * A notification row for share prompts. It shows the notification text and thumbnail, and when
 * tapped it marks the notification seen locally and on the server, opens the share flow and logs
 * an analytics event. The constructor inflates the layout and wires the views. onBindViewHolder
 * sets the notification that the listener acts on, so a row must be bound before it is tapped.
 */
package com.evdedex.adapters.ViewHolders;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.evdedex.data.OmnioNotification;
import com.evdedex.network.CloudCalls;
import com.evdedex.network.VolleySingleton;
import com.evdedex.utility.AnalyticsManager;
import com.evdedex.utility.ShareUtilities;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

import in.agora.R;

public class PullNotificationShare{

    public View rootView;
    Activity activity;
    TextView contentView;
    NetworkImageView userImageView;
    OmnioNotification notification;

    ImageLoader mImageLoader;
    public PullNotificationShare(Activity act){
        activity=act;
        rootView= View.inflate(act, R.layout.listitem_notificationshare, null);
        contentView = (TextView) rootView.findViewById(R.id.notificationitem_text);
        userImageView = (NetworkImageView) rootView.findViewById(R.id.notificationitem_image);
        rootView.setOnClickListener(clickListener);
        rootView.setTag(this);
        // Removing the line cap lets the full notification text wrap onto as many lines as it
        // needs.
        contentView.setMaxLines(Integer.MAX_VALUE);
        mImageLoader= VolleySingleton.getInstance(act).getImageLoader();
    }

    private View.OnClickListener clickListener= new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            notification.setSeen();
            CloudCalls.setNotificationSeen(notification.getObjectId());
            ShareUtilities.onShareClick(activity);
            rootView.setBackgroundResource(R.drawable.white_item_selector);
            AnalyticsManager.sendEvent("share", "pullnotification");
        }
    };

    public void onBindViewHolder(OmnioNotification item){
        notification = item;
        // The default person image is set on each bind; the normal row sets its default only once,
        // in its constructor.
        userImageView.setDefaultImageResId(R.drawable.ic_action_person2);
        if(notification.seenBefore()) rootView.setBackgroundResource(R.drawable.white_item_selector);
        else rootView.setBackgroundResource(R.color.bg_selected);

        // Without a thumbnail a null URL is passed, which clears any earlier image and shows the
        // default.
        if(notification.thumbnail!=null)userImageView.setImageUrl(notification.thumbnail.getURL(), mImageLoader);
        else userImageView.setImageUrl(null, mImageLoader);

        contentView.setText(notification.getTextHTML());
    }
}
