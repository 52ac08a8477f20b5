/*
 * Turns an incoming push payload into a system notification. onHandleIntent parses the JSON and
 * sends a delivered receipt. It drops the push if shouldShow finds the push's screen already open,
 * then routes interactive pushes to the personal builder and all others to the ambient builder.
 * Both builders start from defaultNotificationBuilder, attach a tap target from
 * createActivityPendingIntent and end in getImageAndShowNotification, which may post the
 * notification later from an image fetch callback. Personal notifications keep a running count in
 * shared preferences, which NotificationReceiver resets on an interactive dismissal. Every pending
 * intent carries NOTIF_ID and PUSH_ID, so the receiver and the opened activities can cancel the
 * right entry and send receipts.
 */
package com.evdedex.notification;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.evdedex.data.OmnioPost;
import com.evdedex.data.OmnioPushNotification;
import com.evdedex.network.CloudCalls;
import com.evdedex.network.VolleyParseRequest;
import com.evdedex.network.VolleySingleton;
import com.evdedex.profile.UserProfileActivity;
import com.evdedex.ui.HubActivity;
import com.evdedex.ui.MainActivity;
import com.evdedex.ui.NotificationActivity;
import com.evdedex.ui.OmnioActivity;
import com.evdedex.ui.PostActivity;
import com.evdedex.ui.SettingsActivity;
import com.evdedex.utility.AnalyticsManager;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.google.gson.GsonBuilder;

import in.agora.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

public class NotificationService extends IntentService {

    private static final String TAG = "OmnioNotificationService";

    /**
     * IntentService handles intents one at a time on a worker thread, and this name labels that
     * thread.
     */
    public NotificationService() {
        super("OmnioNotificationService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        // An empty extras bundle skips all work but still releases the wake lock at the end.
        if (!extras.isEmpty()) {

            // The Parse push payload is a JSON string under this key. Dates and locations in it are
            // read as in the cloud lists (VolleyParseRequest).
            String json = extras.getString("com.parse.Data");

            GsonBuilder gsonBuilder = new GsonBuilder()
                    .registerTypeHierarchyAdapter(Date.class, new VolleyParseRequest.DateTypeAdapter())
                    .registerTypeAdapter(Location.class, new OmnioPost.LocationDeserializer());

            // notif.category, type and data drive every later choice: category "interactive" means
            // a personal notification, and any other category means ambient.
            OmnioPushNotification notif = gsonBuilder.create().fromJson(json, OmnioPushNotification.class);

            AnalyticsManager.parsePush(notif.category, "received");
            // The delivered receipt is sent even when the notification is then suppressed.
            CloudCalls.pushNotificationReceipt(notif.pushId, notif.category, NotificationReceiver.RECEIPT_RECEIVED);

            if (!shouldShow(notif)) {
                AnalyticsManager.parsePush(notif.category, "app already open");

                // The wake lock taken by NotificationReceiver.startWakefulService must be released
                // on this early return as well as at the end.
                NotificationReceiver.completeWakefulIntent(intent);
                return;
            }
            // Personal notifications are posted under id 1983 and ambient ones under 1988, and
            // NotificationReceiver.isAmbient later reads that id back.
            if ("interactive".equals(notif.category)) {
                createPersonalNotification(notif, getApplicationContext());
            } else {
                createAmbientNotification(notif, getApplicationContext());
            }
        }
        NotificationReceiver.completeWakefulIntent(intent);
    }

    /**
     * Returns false when the push points at the post or hub already on screen, or is a home push
     * while OmnioActivity is open. Every other type, and a different open post or hub, returns
     * true. The image callbacks call it again, so it may run after onHandleIntent has returned.
     */
    boolean shouldShow(OmnioPushNotification notif){
        if("post".equals(notif.type)){
            String orig_post = notif.data.post.getObjectId();
            String open_post = PostActivity.isShowingPost();
            // Example: a post push for post A while PostActivity shows A is suppressed, and a
            // pushRefresh broadcast lets the open screen reload instead.
            if(open_post != null && open_post.equals(orig_post)) {
                //update ui if necessary
                Intent i = new Intent("pushRefresh");
                sendBroadcast(i);
                return false;
            }
        }
        else if("hub".equals(notif.type)){
            String hub = notif.data.hub.getObjectId();
            String open_hub = HubActivity.isShowingHub();
            if(open_hub != null && open_hub.equals(hub))
                return false;
        }
        else if("home".equals(notif.type)){
            if(OmnioActivity.isOpen())
                return false;
        }
        return true;
    }

    void createPersonalNotification(OmnioPushNotification notif, Context context){

        NotificationCompat.Builder mBuilder =
               defaultNotificationBuilder(notif, context, NotificationReceiver.PERSONAL_NOTIFICATION_ID);

        // The count is read, incremented and stored before the notification is built, so it
        // already includes this push. Example: a stored 0 becomes 1 and the push keeps its own
        // title and text; a stored 1 becomes 2 and the text reads "2 new interactions".
        int interactionCount = getInteractionCount(context);
        interactionCount++;
        setInteractionCount(context, interactionCount);

        if(interactionCount > 1) {

            String countText = Integer.toString(interactionCount) + " new interactions";

            // Clearing the style drops the big text set in defaultNotificationBuilder, which would
            // otherwise still show the single push's content when expanded.
            mBuilder.setContentTitle("HereNow")
                    .setContentText(countText)
                    .setStyle(null);

        }

        PendingIntent resultPendingIntent;
        //if more than one notification, go to list
        if(interactionCount > 1){
            // With several interactions pending, a tap opens the NotificationActivity list rather
            // than the latest push's own target.
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);

            Intent resultIntent = new Intent(context, NotificationActivity.class);
            resultIntent.setAction(NotificationReceiver.ACTION_PUSH_INTENT);
            resultIntent.putExtra(NotificationReceiver.NOTIF_ID, NotificationReceiver.PERSONAL_NOTIFICATION_ID);
            resultIntent.putExtra(NotificationReceiver.PUSH_ID, notif.pushId);

            // Adds the back stack
            stackBuilder.addParentStack(NotificationActivity.class);
            // Adds the Intent to the top of the stack
            stackBuilder.addNextIntent(resultIntent);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and replaces its
            // extras with this push's id each time.
            resultPendingIntent =
                    stackBuilder.getPendingIntent(
                            0,
                            PendingIntent.FLAG_UPDATE_CURRENT
                    );
        }
        else{
            resultPendingIntent = createActivityPendingIntent(notif, context, NotificationReceiver.PERSONAL_NOTIFICATION_ID);
        }

        mBuilder.setContentIntent(resultPendingIntent);

        mBuilder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
        mBuilder.setVisibility(NotificationCompat.VISIBILITY_PRIVATE).setCategory(NotificationCompat.CATEGORY_RECOMMENDATION);

        // setNumber shows the same running count on the notification.
        mBuilder.setNumber(interactionCount);

        getImageAndShowNotification(mBuilder, context, notif, NotificationReceiver.PERSONAL_NOTIFICATION_ID);
    }

    void createAmbientNotification(OmnioPushNotification notif, Context context){

        NotificationCompat.Builder mBuilder =
                defaultNotificationBuilder(notif, context, NotificationReceiver.AMBIENT_NOTIFICATION_ID);

        // Ambient notifications are public on the lock screen and use the highest priority, while
        // personal ones are private and use default priority.
        mBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC).setCategory(NotificationCompat.CATEGORY_RECOMMENDATION);

        mBuilder.setPriority(NotificationCompat.PRIORITY_MAX);

        PendingIntent resultPendingIntent = createActivityPendingIntent(notif, context, NotificationReceiver.AMBIENT_NOTIFICATION_ID);
        mBuilder.setContentIntent(resultPendingIntent);

        // Only post pushes get action buttons, because spread and spam need the post parcelled
        // into the intent.
        if("post".equals(notif.type)) {

            Intent spreadIntent = new Intent(this, NotificationReceiver.class);
            spreadIntent.setAction(NotificationReceiver.SPREAD_ACTION);
            spreadIntent.putExtra(NotificationReceiver.POST_DATA, (Parcelable) notif.data.post);
            spreadIntent.putExtra(NotificationReceiver.NOTIF_ID, NotificationReceiver.AMBIENT_NOTIFICATION_ID);
            spreadIntent.putExtra(NotificationReceiver.PUSH_ID, notif.pushId);

            // The different actions keep the three pending intents apart. FLAG_UPDATE_CURRENT
            // refreshes their extras, so the buttons act on the newest post and push id.
            PendingIntent pendingIntentSpread = PendingIntent.getBroadcast(this, 12345, spreadIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            mBuilder.addAction(0, "Spread", pendingIntentSpread);

            Intent dismissIntent = new Intent(this, NotificationReceiver.class);
            dismissIntent.setAction(NotificationReceiver.DISMISS_ACTION);
            dismissIntent.putExtra(NotificationReceiver.NOTIF_ID, NotificationReceiver.AMBIENT_NOTIFICATION_ID);
            dismissIntent.putExtra(NotificationReceiver.PUSH_ID, notif.pushId);

            // This uses the same receiver, action and request code as the delete intent from
            // defaultNotificationBuilder, so the button resolves to that same pending intent with
            // the same extras.
            PendingIntent dismissPendingIntent = PendingIntent.getBroadcast(this, NotificationReceiver.AMBIENT_NOTIFICATION_ID, dismissIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            mBuilder.addAction(0, "Dismiss", dismissPendingIntent);


            Intent spamIntent = new Intent(this, NotificationReceiver.class);
            spamIntent.setAction(NotificationReceiver.SPAM_ACTION);
            spamIntent.putExtra(NotificationReceiver.POST_DATA, (Parcelable) notif.data.post);
            spamIntent.putExtra(NotificationReceiver.NOTIF_ID, NotificationReceiver.AMBIENT_NOTIFICATION_ID);
            spamIntent.putExtra(NotificationReceiver.PUSH_ID, notif.pushId);

            PendingIntent pendingIntentSpam = PendingIntent.getBroadcast(this, 12344, spamIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            mBuilder.addAction(0, "Spam", pendingIntentSpam);


        }

        getImageAndShowNotification(mBuilder, context, notif, NotificationReceiver.AMBIENT_NOTIFICATION_ID);
    }





    /**
     * Builds the shared base: title from header, text and ticker from content, a big text style
     * for the expanded view, an optional default sound and a delete intent. mId is both the
     * NOTIF_ID value and the request code, so the personal and ambient delete intents do not
     * overwrite each other.
     */
    NotificationCompat.Builder defaultNotificationBuilder(OmnioPushNotification notif,
                                                          Context context, int mId){
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
                .setContentTitle(notif.header)
                .setContentText(notif.content)
                .setSmallIcon(R.drawable.notifications_24_white)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(notif.content))
                .setTicker(notif.content);

        if(notif.playSound) {
            //sound
            Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            mBuilder.setSound(soundUri);
        }

        Intent dismissIntent = new Intent(this, NotificationReceiver.class);
        dismissIntent.setAction(NotificationReceiver.DISMISS_ACTION);
        dismissIntent.putExtra(NotificationReceiver.NOTIF_ID, mId);
        dismissIntent.putExtra(NotificationReceiver.PUSH_ID, notif.pushId);

        PendingIntent dismissPendingIntent = PendingIntent.getBroadcast(this, mId, dismissIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        // Swiping the notification away fires DISMISS_ACTION, so the receiver records a dismissed
        // receipt and, for personal notifications, resets the count.
        mBuilder.setDeleteIntent(dismissPendingIntent);

        return mBuilder;
    }

    /**
     * Picks the tap target from notif.type. Each activity intent carries ACTION_PUSH_INTENT,
     * NOTIF_ID and PUSH_ID, and addParentStack builds the back stack from the activity's declared
     * parents so that Back leads into the app. Unknown types fall back to MainActivity.
     */
    PendingIntent createActivityPendingIntent(OmnioPushNotification notif, Context context, int mId){
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);

        if("post".equals(notif.type)){
            Intent resultIntent = PostActivity.getStartActivityIntent(context, notif.data.post);
            resultIntent.setAction(NotificationReceiver.ACTION_PUSH_INTENT);
            resultIntent.putExtra(NotificationReceiver.NOTIF_ID, mId);
            resultIntent.putExtra(NotificationReceiver.PUSH_ID, notif.pushId);

            // Adds the back stack
            stackBuilder.addParentStack(PostActivity.class);

            // Adds the Intent to the top of the stack
            stackBuilder.addNextIntent(resultIntent);
        }
        else if("hub".equals(notif.type)){
            Intent resultIntent = HubActivity.getStartActivityIntent(context, notif.data.hub);
            resultIntent.setAction(NotificationReceiver.ACTION_PUSH_INTENT);
            resultIntent.putExtra(NotificationReceiver.NOTIF_ID, mId);
            resultIntent.putExtra(NotificationReceiver.PUSH_ID, notif.pushId);

            // Adds the back stack
            stackBuilder.addParentStack(HubActivity.class);

            // Adds the Intent to the top of the stack
            stackBuilder.addNextIntent(resultIntent);
        }
        else if("home".equals(notif.type)){
            Intent resultIntent = new Intent(context, MainActivity.class);
            resultIntent.setAction(NotificationReceiver.ACTION_PUSH_INTENT);
            resultIntent.putExtra(NotificationReceiver.NOTIF_ID, mId);
            resultIntent.putExtra(NotificationReceiver.PUSH_ID, notif.pushId);

            // Adds the back stack
            stackBuilder.addParentStack(MainActivity.class);

            // Adds the Intent to the top of the stack
            stackBuilder.addNextIntent(resultIntent);
        }
        else if("user".equals(notif.type)){
            Intent resultIntent = UserProfileActivity.getStartActivityIntent(context, notif.data.user);
            resultIntent.setAction(NotificationReceiver.ACTION_PUSH_INTENT);
            resultIntent.putExtra(NotificationReceiver.NOTIF_ID, mId);
            resultIntent.putExtra(NotificationReceiver.PUSH_ID, notif.pushId);

            // Adds the back stack
            stackBuilder.addParentStack(UserProfileActivity.class);

            // Adds the Intent to the top of the stack
            stackBuilder.addNextIntent(resultIntent);
        }
        else if("pullnotifications".equals(notif.type)){
            Intent resultIntent = new Intent(context, NotificationActivity.class);
            resultIntent.setAction(NotificationReceiver.ACTION_PUSH_INTENT);
            resultIntent.putExtra(NotificationReceiver.NOTIF_ID, mId);
            resultIntent.putExtra(NotificationReceiver.PUSH_ID, notif.pushId);

            // Adds the back stack
            stackBuilder.addParentStack(NotificationActivity.class);

            // Adds the Intent to the top of the stack
            stackBuilder.addNextIntent(resultIntent);
        }
        else if("settings".equals(notif.type)){
            Intent resultIntent = new Intent(context, SettingsActivity.class);
            resultIntent.setAction(NotificationReceiver.ACTION_PUSH_INTENT);
            resultIntent.putExtra(NotificationReceiver.NOTIF_ID, mId);
            resultIntent.putExtra(NotificationReceiver.PUSH_ID, notif.pushId);

            // Adds the back stack
            stackBuilder.addParentStack(SettingsActivity.class);

            // Adds the Intent to the top of the stack
            stackBuilder.addNextIntent(resultIntent);
        }
        else if(NotificationReceiver.URL.equals(notif.type)){
            // A type equal to the URL constant returns a broadcast instead of an activity stack,
            // so NotificationReceiver can send the opened receipt, cancel the entry and then start
            // the browser.
            Intent browserIntent = new Intent(context, NotificationReceiver.class);
            browserIntent.setAction(NotificationReceiver.URL_ACTION);
            browserIntent.putExtra(NotificationReceiver.URL, notif.URL);
            browserIntent.putExtra(NotificationReceiver.NOTIF_ID, mId);
            browserIntent.putExtra(NotificationReceiver.PUSH_ID, notif.pushId);

            return PendingIntent.getBroadcast(context, mId, browserIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

        }
        else{
            Intent resultIntent = new Intent(context, MainActivity.class);
            resultIntent.setAction(NotificationReceiver.ACTION_PUSH_INTENT);
            resultIntent.putExtra(NotificationReceiver.NOTIF_ID, mId);
            resultIntent.putExtra(NotificationReceiver.PUSH_ID, notif.pushId);

            stackBuilder.addParentStack(MainActivity.class);

            stackBuilder.addNextIntent(resultIntent);
        }

        // mId as the request code keeps the personal and ambient tap targets distinct, while
        // FLAG_UPDATE_CURRENT replaces the extras for the same slot.
        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(
                        mId,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );
        return resultPendingIntent;
    }

    /**
     * Posts the notification at once with the launcher icon, or after an asynchronous image
     * download when image_type is "url".
     */
    void getImageAndShowNotification(final NotificationCompat.Builder mBuilder, Context context,
                                     final OmnioPushNotification notif, final int mId){
        final Context appContext = context.getApplicationContext();

        RequestQueue queue = VolleySingleton.getInstance(context).getRequestQueue();
        // Requests are tagged with the notification id, so cancelling by mId drops an older image
        // fetch for the same slot before it can post stale content over this notification.
        queue.cancelAll(mId);


        if("url".equals(notif.image_type)) {
            // A width and height of 0 tell Volley not to scale the bitmap. Both callbacks may run
            // after onHandleIntent has returned, so they use the application context and check
            // shouldShow again in case the target screen was opened while the image loaded.
            ImageRequest request = new ImageRequest(notif.imageURL,
                    new Response.Listener<Bitmap>() {
                        @Override
                        public void onResponse(Bitmap bitmap) {
                            if (shouldShow(notif)) {
                                mBuilder.setLargeIcon(bitmap);

                                NotificationManager mNotificationManager =
                                        (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);

                                // Builds the notification and issues it.
                                mNotificationManager.notify(mId, mBuilder.build());
                            }
                        }
                    }, 0, 0, null,
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            if (shouldShow(notif)) {
                                // A failed download still shows the notification, with the
                                // launcher icon as the large image.
                                Bitmap image = BitmapFactory.decodeResource(appContext.getResources(),
                                        R.drawable.ic_launcher3);
                                mBuilder.setLargeIcon(image);

                                NotificationManager mNotificationManager =
                                        (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);

                                // Builds the notification and issues it.
                                mNotificationManager.notify(mId, mBuilder.build());
                            }
                        }
                    });
            request.setTag(mId);
            queue.add(request);
        }
        else{
            // Without an image URL the notification is posted at once, on this worker thread.
            Bitmap image = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher3);

            mBuilder.setLargeIcon(image);

            NotificationManager mNotificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            // Builds the notification and issues it.
            mNotificationManager.notify(mId, mBuilder.build());

        }

    }

    /**
     * All three count helpers use the same preferences file and key. commit writes synchronously,
     * so the count is stored before the notification is built.
     */
    void setInteractionCount(Context context, int count){
        SharedPreferences sharedPref = context.getSharedPreferences(
                context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt(INTERACTION_COUNT_SETTING, count);
        editor.commit();
    }

    /**
     * Static so NotificationReceiver can reset the count on an interactive dismissal without a
     * service instance.
     */
    public static void refreshInteractionCount(Context context){
        SharedPreferences sharedPref = context.getSharedPreferences(
                context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt(INTERACTION_COUNT_SETTING, 0);
        editor.commit();
    }

    int getInteractionCount(Context context){
        SharedPreferences sharedPref = context.getSharedPreferences(
                context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        // Returns 0 when nothing is stored yet, so the first personal notification counts as 1.
        int count = sharedPref.getInt(INTERACTION_COUNT_SETTING, 0);
        return count;
    }

    private static final String INTERACTION_COUNT_SETTING = "KEY_INTERACTION_COUNT";


    /**
     * Blocking download that returns null on any IOException; it must not run on the main thread.
     */
    private Bitmap getBitmapFromURL(String strURL) {
        Bitmap bitmap;
        try {
            URL url = new URL(strURL);
            HttpURLConnection connection = (HttpURLConnection) url
                    .openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            bitmap = BitmapFactory.decodeStream(input);
        } catch (IOException e) {
            e.printStackTrace();
            bitmap = null;
        }
        return bitmap;
    }
}
