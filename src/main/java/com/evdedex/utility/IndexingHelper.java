/*
 * Reports app-indexing view start and end for an activity's Uri through one shared GoogleApiClient
 * that is built on first use. Call connect before disconnect for the same activity and Uri;
 * disconnect does nothing if no client was ever built.
 */
package com.evdedex.utility;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.common.api.GoogleApiClient;

public class IndexingHelper {
	private static GoogleApiClient mClient;
	
	private static synchronized void initializeClient(Context context) {
		if (mClient == null) {
			mClient = new GoogleApiClient.Builder(context).addApi(AppIndex.APP_INDEX_API).build();
		}
	}
	
	public static void connect(String title, Activity activity, Uri uri){
		if (mClient == null){
			// The application context is used so the static client does not hold on to the
			// activity.
			initializeClient(activity.getApplicationContext()); 
		}
		
		mClient.connect();
		AppIndex.AppIndexApi.view(mClient, activity, uri, title, uri, null);
	}
	
	public static void disconnect(Activity activity, Uri uri){
		if (mClient != null){
			AppIndex.AppIndexApi.viewEnd(mClient, activity, uri);
			mClient.disconnect();
		}
	}
	
}
