/*
 * A notification list row that shows the notification's text, time and picture, marks it seen when
 * tapped, and opens the screen that matches its type. The constructor inflates the layout, finds
 * the views, attaches the click listener and tags the root with the holder. onBindViewHolder
 * stores the notification that the listener later reads, so a row must be bound before its first
 * tap. Unseen notifications get a highlighted background; a tap switches it to the normal selector
 * at once and reports the seen state to the server.
 */
package com.evdedex.adapters.ViewHolders;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.evdedex.data.OmnioNotification;
import com.evdedex.network.CloudCalls;
import com.evdedex.network.VolleySingleton;
import com.evdedex.profile.UserProfileActivity;
import com.evdedex.ui.PostActivity;
import com.evdedex.utility.PrettifyInfo;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

import in.agora.R;

public class PullNotificationNormal{

    public View rootView;
    Activity activity;
    TextView contentView;
    TextView timeView;
    NetworkImageView userImageView;
    OmnioNotification notification;

    ImageLoader mImageLoader;

    public PullNotificationNormal(Activity act){
        activity=act;
        rootView= View.inflate(act, R.layout.listitem_notification, null);
        contentView = (TextView) rootView.findViewById(R.id.notificationitem_text);
        timeView = (TextView) rootView.findViewById(R.id.notificationitem_timetext);
        userImageView = (NetworkImageView) rootView.findViewById(R.id.notificationitem_image);
        // NetworkImageView shows this image while nothing is loaded for the current URL, including
        // when the URL is null.
        userImageView.setDefaultImageResId(R.drawable.ic_action_person_inv_50);
        rootView.setOnClickListener(clickListener);
        // The tag lets code that holds only the row view reach this holder.
        rootView.setTag(this);
        mImageLoader= VolleySingleton.getInstance(act).getImageLoader();
    }

    /**
     * Instance field initializers run before the constructor body, so this listener already exists
     * when the constructor attaches it.
     */
    private View.OnClickListener clickListener= new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The local flag is set before the server call and the background change, so a later
            // bind of the same object shows it as seen.
            notification.setSeen();
            CloudCalls.setNotificationSeen(notification.getObjectId());
            rootView.setBackgroundResource(R.drawable.white_item_selector);
            // Types at indices 0, 1, 2, 5 and 6 open the post and index 3 opens the actor's
            // profile. Index 7 returns without an animation. Any other type starts nothing but
            // still reaches the transition call.
            if(OmnioNotification.TYPES[0].equals(notification.getType())
                    ||OmnioNotification.TYPES[2].equals(notification.getType())
                    ||OmnioNotification.TYPES[1].equals(notification.getType())
                    || OmnioNotification.TYPES[6].equals((notification.getType()))
                    || OmnioNotification.TYPES[5].equals((notification.getType()))){
                PostActivity.startActivity(activity, notification.getPost());
            }else if(OmnioNotification.TYPES[3].equals((notification.getType()))){
                UserProfileActivity.startActivity(activity, notification.getActor());
            }else if(OmnioNotification.TYPES[7].equals((notification.getType()))){
                return;
            }
            // The slide transition applies to the activity just started; for index 7 this is
            // skipped.
            activity.overridePendingTransition(R.anim.right_slide_in, R.anim.left_slide_out);
        }
    };

    public void onBindViewHolder(OmnioNotification item){
        notification = item;
        // The background is chosen on every bind because the same row view can show different
        // notifications.
        if(notification.seenBefore()) rootView.setBackgroundResource(R.drawable.white_item_selector);
        else rootView.setBackgroundResource(R.color.bg_selected);

        // Type index 7 shows the notification's own thumbnail, or the default image when it has
        // none; every other type shows the photo URL from getPhotoURL.
        if(OmnioNotification.TYPES[7].equals(notification.getType())){
            if(notification.thumbnail!=null)userImageView.setImageUrl(notification.thumbnail.getURL(), mImageLoader);
            else userImageView.setImageUrl(null, mImageLoader);
        }else userImageView.setImageUrl(notification.getPhotoURL(), mImageLoader);
        contentView.setText(notification.getTextHTML());
        // The creation date is formatted by PrettifyInfo.dateString before display.
        timeView.setText(PrettifyInfo.dateString(notification.getCreatedAt()));
    }
}
