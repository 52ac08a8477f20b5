/*
 * Saves a user's new or edited post in the background when a create-post broadcast arrives, and
 * shows the progress in a status-bar notification. For an image post, the photo file is scaled
 * down by a worker task, uploaded as a Parse file, and that file is passed to the cloud save. A
 * text post goes straight to the cloud save. Every stage reuses one notification id, so progress,
 * failure and success replace one another. A failure at any stage posts a retry notification that
 * re-sends the same broadcast with the post and id, which restarts the whole flow.
 */
package com.evdedex.create;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import com.evdedex.data.OmnioPost;
import com.evdedex.data.UnsavedPost;
import com.evdedex.network.CloudCalls;
import com.evdedex.utility.AnalyticsManager;
import com.evdedex.utility.BitmapWorkerTask;
import com.facebook.appevents.AppEventsLogger;
import com.parse.ParseFile;

import in.agora.R;

public class CreatePostNotification extends BroadcastReceiver{

	private static final String ANALYTICS_NAME = "Async-Create-Post";
	private static final String IMAGE_POST = "Image Post";
	private static final String TEXT_POST = "Text Post";
	/**
	 * Action and extra key used by outside senders and by the retry intent below; the extras must
	 * hold an UnsavedPost under POST_DATA.
	 */
	public static final String CREATE_POST = "in.agora.createpost";
	private static final String NOTIFICATION_ID = "notif_id";
	/**
	 * Preference key that stores the next notification id to hand out.
	 */
	private static final String NOTIF_COUNT_IN_PREF = "create_post_notif_count";
	public static final String POST_DATA = "postData";

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		Bundle extras = intent.getExtras();
		// The async callbacks below use the application context, which stays usable after
		// onReceive returns.
		final Context longLivedContext = context.getApplicationContext();
		final int notificationId;
		// A retry intent carries the id of the failed notification, so the new progress replaces
		// it; a first broadcast allocates a new id.
		if(extras.containsKey(NOTIFICATION_ID)){
			notificationId = extras.getInt(NOTIFICATION_ID);
		}else{
			notificationId = getAndIncrementNotificationId(context);
		}
		final UnsavedPost postDetails = (UnsavedPost)extras.getParcelable(POST_DATA);

		final NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
		final NotificationManager mNotificationManager = (NotificationManager) context
		.getSystemService(Context.NOTIFICATION_SERVICE);

		if(CREATE_POST.equals(action)){
			if(postDetails.hasImage())
				AnalyticsManager.sendEvent(ANALYTICS_NAME, IMAGE_POST, "Step 1: Created by User");
			final AppEventsLogger logger = AppEventsLogger.newLogger(context);
			logger.logEvent("EVENT_NAME_POST_CREATED");

			mBuilder.setContentTitle("Saving post..").setSmallIcon(R.drawable.notifications_24_white)
					.setContentText(postDetails.comment)
					.setTicker("Saving post..");
			// Progress runs 5 here, 20 once the image is decoded and 50 after upload; the success
			// notification then replaces the bar.
			mBuilder.setProgress(100, 5, false);
			// Issues the notification
			mNotificationManager.notify(notificationId, mBuilder.build());

			if(postDetails.hasImage()){
				// Passes no target view, so the scaled bitmap arrives only through onPostExecute,
				// bounded by POST_PIC_DIMEN on both sides.
				BitmapWorkerTask bmWorker = new BitmapWorkerTask(null, postDetails.photoFile, OmnioPost.POST_PIC_DIMEN, OmnioPost.POST_PIC_DIMEN){
					@Override
					public void onPostExecute(Bitmap scaledDownImage) {
						// A null bitmap means the stored photo path could not be read; the path is
						// logged as well.
						if(scaledDownImage == null){
							AnalyticsManager.sendEvent(ANALYTICS_NAME, IMAGE_POST, "Step 1.2e: Failed to load image from Drive");
							AnalyticsManager.sendEvent(ANALYTICS_NAME, "Step 1.2e: Failed to load image from Drive", postDetails.photoFile);
							createRetryNotification(postDetails, notificationId, longLivedContext);
						}else{
							AnalyticsManager.sendEvent(ANALYTICS_NAME, IMAGE_POST, "Step 1.2: Image loaded from Drive");
							mBuilder.setProgress(100, 20, false);
							// Issues the notification
							mNotificationManager.notify(notificationId, mBuilder.build());
							CloudCalls.uploadImageToParse(scaledDownImage, new CloudCalls.CallbackWrapper<ParseFile>() {
								@Override
								public void onResult(final ParseFile photoFile) {
									AnalyticsManager.sendEvent(ANALYTICS_NAME, IMAGE_POST, "Step 1.5: Image uploaded");
									mBuilder.setProgress(100, 50, false);
									// Issues the notification
									mNotificationManager.notify(notificationId, mBuilder.build());

									// The uploaded Parse file becomes the post's image in the
									// cloud save.
									savePostOnNetwork(postDetails, photoFile, notificationId, longLivedContext);
								}
								@Override
								public void onError(final Exception exception) {
									AnalyticsManager.sendEvent(ANALYTICS_NAME, IMAGE_POST, "Step 1.5e: Image upload failed");
									createRetryNotification(postDetails, notificationId, longLivedContext);
								}
							});
						}
					}
				};
				bmWorker.scaleDown(true);
				bmWorker.execute();
			}else{
				AnalyticsManager.sendEvent(ANALYTICS_NAME, TEXT_POST, "Step 1: Created by User");
				// A null photo file marks a text post for the analytics in savePostOnNetwork.
				savePostOnNetwork(postDetails, null, notificationId, longLivedContext);
			}
		}
	}

	/**
	 * Returns the stored count and stores (count + 1) % 100. On first use it returns the default
	 * 9000 and stores 1; after that it returns 1, 2 up to 99, then 0, and the cycle repeats.
	 */
	private static int getAndIncrementNotificationId(Context context){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		int notif_count = prefs.getInt(NOTIF_COUNT_IN_PREF, 9000);
		int newCount = (notif_count + 1) % 100;
		// commit writes synchronously, so the next broadcast reads the value that was just stored.
		prefs.edit().putInt(NOTIF_COUNT_IN_PREF, newCount).commit();
		return notif_count;
	}

	private static void createRetryNotification(final UnsavedPost postDetails, final int notificationId, final Context context){
		final NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
		final NotificationManager mNotificationManager = (NotificationManager) context
		.getSystemService(Context.NOTIFICATION_SERVICE);
		mBuilder.setContentTitle("Failed to save post").setSmallIcon(R.drawable.notifications_24_white)
				.setContentText(postDetails.comment);
		Intent intent = new Intent(context, CreatePostNotification.class);
		intent.setAction(CREATE_POST);
		intent.putExtra(POST_DATA, postDetails);
		intent.putExtra(NOTIFICATION_ID, notificationId);
		// Using the notification id as the request code keeps a separate pending intent for each
		// post, and FLAG_UPDATE_CURRENT refreshes its extras.
		PendingIntent pendingIntentRetry = PendingIntent.getBroadcast(context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		mBuilder.addAction(R.drawable.ic_action_refresh, "Retry",
				pendingIntentRetry);
		// Tapping the notification body also triggers the retry.
		mBuilder.setContentIntent(pendingIntentRetry);
		// Issues the notification
		mNotificationManager.notify(notificationId, mBuilder.build());
	}

	private static void createSuccessNotification(final int notificationId, final Context context, final UnsavedPost postDetails){
		// The Handler is bound to the Looper of the thread that calls this method; it is used only
		// for the delayed cancel.
		Handler handler = new Handler();
		final NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
		final NotificationManager mNotificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		mBuilder.setContentTitle("Post saved").setSmallIcon(R.drawable.notifications_24_white)
				.setContentText(postDetails.comment)
				.setTicker("Post saved successfully!");
		mNotificationManager.notify(notificationId, mBuilder.build());
		// The "Post saved" notification is removed 1000 ms after it is shown.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				NotificationManager mNotificationManager = (NotificationManager) context
						.getSystemService(Context.NOTIFICATION_SERVICE);
				mNotificationManager.cancel(notificationId);
			}
		}, 1000);
	}

	private static void savePostOnNetwork(final UnsavedPost post, final ParseFile photoFile, final int notificationId, final Context context){
		// Both outcomes end the flow: success shows the saved notification, and failure shows the
		// retry notification under the same id.
		CloudCalls.CallbackWrapper<Void> callback = new CloudCalls.CallbackWrapper<Void>() {
			@Override
			public void onResult(Void result) {
				if(photoFile!= null) {
					AnalyticsManager.sendEvent(ANALYTICS_NAME, IMAGE_POST, "Step 2: Cloud save complete!");
				}else{
					AnalyticsManager.sendEvent(ANALYTICS_NAME, TEXT_POST, "Step 2: Cloud save complete!");
				}
				createSuccessNotification(notificationId, context, post);
			}

			@Override
			public void onError(Exception exception) {
				if(photoFile!= null) {
					AnalyticsManager.sendEvent(ANALYTICS_NAME, IMAGE_POST, "Step 2e: Cloud save failed");
				}else{
					AnalyticsManager.sendEvent(ANALYTICS_NAME, TEXT_POST, "Step 2e: Cloud save failed");
				}
				createRetryNotification(post, notificationId, context);
			}
		};

		// An edit updates the existing object by objectId and passes imageChanged; a new post also
		// sends location, hub and place data.
		if(post.isEdit()){
			CloudCalls.editPost(post.objectId, post.comment, post.imageChanged, photoFile, callback);
		}else{
			CloudCalls.addPost(post.comment, post.location, post.hub, photoFile, post.isLocationBoxClickable, post.place, callback);
		}

	}

}
