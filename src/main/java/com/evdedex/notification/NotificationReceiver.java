/*
 * Handles broadcasts for notification actions and forwards every other broadcast, such as an
 * incoming push, to NotificationService. Spread, dismiss, spam and URL broadcasts come from
 * pending intents that NotificationService attaches to its notifications. Each of these branches
 * sends a receipt to the cloud, logs an analytics event, performs its action and cancels the
 * notification whose id travels in the NOTIF_ID extra. That same id decides whether a notification
 * counts as personal or ambient. doAppOpenHouseKeeping does the matching bookkeeping when an
 * activity is opened from a notification.
 */
package com.evdedex.notification;

import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import com.evdedex.data.OmnioPost;
import com.evdedex.network.CloudCalls;
import com.evdedex.utility.AnalyticsManager;
import com.evdedex.utility.LocationUpdateIntentReceiver;

public class NotificationReceiver extends WakefulBroadcastReceiver {

    private static final String TAG = "OmnioReceiver";


    /**
     * Fixed ids used for notify and cancel. Because only these two ids are used, each new personal
     * or ambient notification replaces the previous one of its kind.
     */
    public static final int PERSONAL_NOTIFICATION_ID = 1983;
    public static final int AMBIENT_NOTIFICATION_ID = 1988;


    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Bundle extras = intent.getExtras();

        // extras must be non-null here, since every branch below reads from it.
        Log.d(TAG, "Intent Received: " + extras.toString());

        if (SPREAD_ACTION.equals(action)) {
            Location loc = null;
            // A location is attached only when the stable-state preference is true or
            // mins_spent_here_default_min returns under 60; otherwise spread is called with a null
            // location.
            if(LocationUpdateIntentReceiver.getStableStateReceiverPrefs(context)
                    || 60 > LocationUpdateIntentReceiver.mins_spent_here_default_min(context)){
                loc = LocationUpdateIntentReceiver.getLocationFromReceiverPrefs(context);
            }
            // NotificationService parcels the post into the Spread intent, and it builds that
            // intent only for post notifications.
            OmnioPost post = extras.getParcelable(POST_DATA);
            AnalyticsManager.parsePush("ambient", "spread directly");

            if(isAmbient(intent)){
                CloudCalls.pushNotificationReceipt(extras.getString(PUSH_ID), "ambient", RECEIPT_SPREAD);
            }
            else{
                CloudCalls.pushNotificationReceipt(extras.getString(PUSH_ID), "interactive", RECEIPT_SPREAD);
            }

            // Cancelling by the id from extras removes the notification the button belonged to;
            // the other action branches end the same way.
            CloudCalls.spread(post.getObjectId(), loc);
            NotificationManager mNotificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.cancel(extras.getInt(NOTIF_ID));
        }

        else if (DISMISS_ACTION.equals(action)) {
            if(isAmbient(intent)){
                CloudCalls.pushNotificationReceipt(extras.getString(PUSH_ID), "ambient", RECEIPT_DISMISSED);
                AnalyticsManager.parsePush("ambient", "dismissed");
            }
            else{
                CloudCalls.pushNotificationReceipt(extras.getString(PUSH_ID), "interactive", RECEIPT_DISMISSED);
                AnalyticsManager.parsePush("interactive", "dismissed");
                // Resetting the count to zero means the next personal notification shows on its
                // own again instead of as a running total.
                NotificationService.refreshInteractionCount(context);
            }

            NotificationManager mNotificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.cancel(extras.getInt(NOTIF_ID));
        }

        else if (SPAM_ACTION.equals(action)) {

            // Get the method parameters from the Intent's Bundle
            OmnioPost post = extras.getParcelable(POST_DATA);

            AnalyticsManager.parsePush("ambient", "spam");


            if(isAmbient(intent)){
                CloudCalls.pushNotificationReceipt(extras.getString(PUSH_ID), "ambient", RECEIPT_SPAM);
            }
            else{
                CloudCalls.pushNotificationReceipt(extras.getString(PUSH_ID), "interactive", RECEIPT_SPAM);
            }

            // The callback ignores the result, and the notification is cancelled without waiting
            // for the report to finish.
            CloudCalls.reportPost(post.getObjectId(), new CloudCalls.CallbackWrapper<Void>() {
                @Override
                public void onResult(Void v) {

                }
            });
            NotificationManager mNotificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.cancel(extras.getInt(NOTIF_ID));
        }

        else if (URL_ACTION.equals(action)){
            // URL and NOTIF_ID are put into this intent by createActivityPendingIntent for
            // URL-type pushes.
            String url = extras.getString(URL);

            AnalyticsManager.parsePush("urlnotification", "opened");

            if(isAmbient(intent)){
                CloudCalls.pushNotificationReceipt(extras.getString(PUSH_ID), "ambient", RECEIPT_OPENED);
            }
            else{
                CloudCalls.pushNotificationReceipt(extras.getString(PUSH_ID), "interactive", RECEIPT_OPENED);
            }

            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // A receiver has no activity task of its own, so the browser must be started in a new
            // task.
            browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(browserIntent);

            NotificationManager mNotificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.cancel(extras.getInt(NOTIF_ID));
        }


        else{
            // Any other action, including the push broadcast itself, is redirected to
            // NotificationService. startWakefulService holds a wake lock that the service releases
            // with completeWakefulIntent.
            ComponentName comp = new ComponentName(context.getPackageName(),
                    NotificationService.class.getName());
            startWakefulService(context.getApplicationContext(), (intent.setComponent(comp)));
        }
    }

    /**
     * Expects an intent carrying the PUSH_ID and NOTIF_ID extras, as set on every activity intent
     * built by createActivityPendingIntent. Ambient notifications only get an opened receipt,
     * interactive ones are also marked seen, and in both cases the tray entry is cancelled.
     */
    public static void doAppOpenHouseKeeping(Context context, Intent intent){

        String pushId = intent.getExtras().getString(PUSH_ID);
        if(isAmbient(intent)){
            AnalyticsManager.parsePush("ambient", "app opened");
            CloudCalls.pushNotificationReceipt(pushId, "ambient", RECEIPT_OPENED);
        }
        else{
            AnalyticsManager.parsePush("interactive", "app opened");
            CloudCalls.setNotificationSeen(pushId);
            CloudCalls.pushNotificationReceipt(pushId, "interactive", RECEIPT_OPENED);
        }

        int nId = intent.getExtras().getInt(NOTIF_ID);

        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(nId);
    }

    /**
     * Any id other than PERSONAL_NOTIFICATION_ID counts as ambient. That includes 0 when NOTIF_ID
     * is missing, because getInt then returns 0. Example: 1983 gives false and 1988 gives true.
     */
    public static boolean isAmbient(Intent intent){
        int nId = intent.getExtras().getInt(NOTIF_ID);
        if(nId != PERSONAL_NOTIFICATION_ID){
            return true;
        }
        return false;
    }

    /**
     * Extra key holding the Parcelable OmnioPost that the spread and spam actions act on.
     */
    public static final String POST_DATA = "post";

    public static final String NOTIF_ID = "mynotif_int"; // For getting integer code of notification

    // Non personal notifications
    public static final String DISMISS_ACTION = "in.agora.NOTIF_DISMISS"; // Key for intent
    public static final String SPREAD_ACTION = "in.agora.NOTIF_SPREAD"; // Key for intent
    public static final String SPAM_ACTION = "in.agora.NOTIF_SPAM"; // Key for intent
    public static final String ACTION_PUSH_INTENT = "in.agora.push"; // push notification launches activity

    //Notifications that opens url
    public static final String URL = "URL";
    public static final String URL_ACTION = "in.agora.NOTIF_URL";

    //Key for receipt
    public static final String PUSH_ID = "pushId";
    public static final String RECEIPT_DISMISSED = "dismissed";
    public static final String RECEIPT_SPREAD = "spread";
    public static final String RECEIPT_OPENED = "opened";
    public static final String RECEIPT_SPAM = "spam";
    /**
     * Sent by NotificationService as soon as a push arrives, before it decides whether to show the
     * push.
     */
    public static final String RECEIPT_RECEIVED = "delivered";


}
