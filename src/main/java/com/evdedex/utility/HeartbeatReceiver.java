/*
 * Sends a heartbeat for this Parse installation to the cloud function userHeartbeatUpdate, adding
 * a location looked up by IP when one is available. Each broadcast it receives, whether the boot
 * broadcast or the repeating alarm set up by activateHeartbeat, starts a GET to the geoip_url
 * resource. A parsed latitude, longitude and city go into the heartbeat; a parse or network
 * failure falls back to a heartbeat with the installation id only. On boot it also re-applies
 * location update settings and re-registers the alarm.
 */
package com.evdedex.utility;

import in.agora.R;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.evdedex.network.VolleySingleton;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.parse.ParseCloud;
import com.parse.ParseInstallation;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class HeartbeatReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// Alarms are cleared when the device restarts, so the boot broadcast is where the schedule
		// gets restored.
		if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())){
			LocationUpdateIntentReceiver.LocationUpdateSettingHelper.setRightLocationUpdates(context);
			activateHeartbeat(context); 
		}
		
		// The request runs asynchronously; onReceive returns before the response or error callback
		// runs.
		JsonObjectRequest jsObjRequest = new JsonObjectRequest
	            (Request.Method.GET, context.getString(R.string.geoip_url), null, new Response.Listener<JSONObject>() { 
	    @Override
	    public void onResponse(JSONObject response) {
	    	try {
	    		double latitude = response.getDouble("latitude"); 
				double longitude = response.getDouble("longitude"); 
				String city = response.getString("city"); 
				
				sendHeartbeat(latitude, longitude, city); 
	    	} catch (JSONException e){
	    		sendHeartbeat(); 
	    	}
	    }
	}, new Response.ErrorListener() {
	    @Override
	    public void onErrorResponse(VolleyError error) {
	    	sendHeartbeat();
	    }
	});
		
		VolleySingleton.getInstance(context).addToRequestQueue(jsObjRequest);
	}
	
	private void sendHeartbeat() {
		HashMap<String, Object> data = new HashMap<String, Object>(); 
		data.put("installationId", ParseInstallation.getCurrentInstallation().getInstallationId());
		ParseCloud.callFunctionInBackground("userHeartbeatUpdate", data);
	}
	
	/**
	 * The payload nests latitude and longitude in a "location" map next to "city" and
	 * "installationId".
	 */
	private void sendHeartbeat(double latitude, double longitude, String city) {
		HashMap<String, Object> data = new HashMap<String, Object>(); 
		HashMap<String, Object> locationMap = new HashMap<String, Object>();
		
		locationMap.put("latitude", latitude);
		locationMap.put("longitude", longitude);
		data.put("location", locationMap);
		data.put("city", city);
		data.put("installationId", ParseInstallation.getCurrentInstallation().getInstallationId());
		ParseCloud.callFunctionInBackground("userHeartbeatUpdate", data);
	}

	
	/**
	 * Inexact repeating alarm every half day, first firing half a day from now; ELAPSED_REALTIME
	 * does not wake the device. Calling it again with the same intent and request code 0 replaces
	 * the earlier alarm instead of adding one.
	 */
	public static void activateHeartbeat( Context context ) {
	    AlarmManager alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
	    Intent intent = new Intent( context, HeartbeatReceiver.class );
	    PendingIntent alarmIntent = PendingIntent.getBroadcast( context, 0, intent, 0 );
	    alarmMgr.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_HALF_DAY, AlarmManager.INTERVAL_HALF_DAY, alarmIntent);
	}
}
