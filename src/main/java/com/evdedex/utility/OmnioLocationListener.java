/*
 * Keeps the shared location cache fed from the fused location provider and handles the prompts
 * needed to get a fix. The constructor loads the cached location and builds the API client, and
 * the caller then drives it with connect() and disconnect(). On connect, the last known fix is
 * stored; when there is none and the cache is empty, location settings are checked and a single
 * high-accuracy update is requested. Connection failures go either to a Play Services resolution
 * screen or to an error dialog fragment. mResolvingError blocks a second resolution while one is
 * open, is kept across recreation through onSaveInstanceState and the constructor's Bundle, and is
 * cleared through handleActivityResult or the dialog's dismissal.
 */
package com.evdedex.utility;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.widget.Toast;

import com.evdedex.ui.OmnioActivity;
import com.evdedex.ui.TeleportLight;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;

public class OmnioLocationListener implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {
    /**
     * Request codes that tell the two kinds of returned result apart in handleActivityResult; the
     * error dialog fragment also reuses the first one.
     */
    private static final int CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000;
    private static final int REQUEST_CHECK_SETTINGS = 9001;
    private static final String STATE_RESOLVING_ERROR = "resolving_error";
    private GoogleApiClient locationClient;
    private OmnioActivity activity = null;
    private Context applicationContext = null;
    /**
     * One-shot request: high accuracy, at most one update, and it expires after 20000 ms (20 s),
     * so it stops even if no fix ever arrives.
     */
    LocationRequest oneShotLocationRequest = null;
    private boolean mResolvingError = false;

    public OmnioLocationListener(OmnioActivity omnioActivity, Bundle savedInstanceState) {
        oneShotLocationRequest = LocationRequest.create();
        oneShotLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        oneShotLocationRequest.setInterval(5);
        oneShotLocationRequest.setNumUpdates(1);
        oneShotLocationRequest.setExpirationDuration(20000);
        // Restoring the flag after recreation keeps onConnectionFailed from opening a second
        // resolution while the first is still on screen.
        mResolvingError = savedInstanceState != null
                && savedInstanceState.getBoolean(STATE_RESOLVING_ERROR, false);
        this.activity = omnioActivity;
        this.applicationContext = omnioActivity.getApplicationContext();
        // The cache is filled before the client exists, so readers have a location (possibly
        // stale) before the first connection completes.
        OmnioLocationCache.loadCachedLocationIntoCurrent(omnioActivity);
        buildGoogleApiClient(omnioActivity);
    }

    public boolean isNotResolvingError() {
        return !mResolvingError;
    }

    protected synchronized void buildGoogleApiClient(Context context) {
        locationClient = new GoogleApiClient.Builder(context)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
    }

    /**
     * Updates are removed only while connected, because the fused API rejects calls on a client
     * that is not connected; disconnect itself runs either way.
     */
    public void disconnect() {
        if(locationClient.isConnected()) {
          LocationServices.FusedLocationApi.removeLocationUpdates(locationClient, this);
        }
        locationClient.disconnect();
    }

    public void connect() {
        locationClient.connect();
    }

    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(STATE_RESOLVING_ERROR, mResolvingError);
    }

    @Override
    public void onConnected(Bundle dataBundle) {
        // getLastLocation returns null when the provider has no fix yet, which is what sends
        // control into the settings check below.
        Location lastLocation = LocationServices.FusedLocationApi.getLastLocation(locationClient);
        if(lastLocation != null) {
            OmnioLocationCache.setCurrentLocation(lastLocation, applicationContext);
        } else {
            // If the cache already holds any location, nothing more is done: no settings prompt
            // and no new request.
            if (!OmnioLocationCache.isAnyLocationAvailable()) {
                LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                        .addLocationRequest(oneShotLocationRequest);
                builder.setAlwaysShow(true);
                PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(locationClient, builder.build());
                result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
                    @Override
                    public void onResult(LocationSettingsResult result) {
                        Status status = result.getStatus();
                        switch (status.getStatusCode()) {
                            case LocationSettingsStatusCodes.SUCCESS:
                                // All location settings are satisfied. The client can initialize location
                                // requests here.
                                LocationServices.FusedLocationApi.requestLocationUpdates(
                                        locationClient, oneShotLocationRequest, OmnioLocationListener.this);
                                // Besides the one-shot request, the client and application context
                                // are handed to the receiver's helper, which sets up its own
                                // updates.
                                LocationUpdateIntentReceiver.LocationUpdateSettingHelper.setRightLocationUpdates(applicationContext, locationClient);
                                break;
                            case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                                // Location settings are not satisfied. But could be fixed by showing the user
                                // a dialog.
                                Intent intent = new Intent(activity, TeleportLight.class);
                                // The outcome comes back under REQUEST_CHECK_SETTINGS;
                                // handleActivityResult only reacts to a cancel, by reporting that
                                // no location can be had.
                                activity.startActivityForResult(intent, REQUEST_CHECK_SETTINGS);
                                break;
                            case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                                // Location settings are not satisfied. However, we have no way to fix the
                                // settings so we won't show the dialog.
                                activity.cannotGetLocation();
                                // Status codes other than these three fall through with no
                                // callback to the activity.
                                break;
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Each delivered fix overwrites the cached current location; with the one-shot request
        // that is a single fix.
        OmnioLocationCache.setCurrentLocation(location, applicationContext);
    }

    @Override
    public void onConnectionSuspended(int i) {
        if(activity != null) {
            Toast.makeText(activity, "Location unavailable. Please try again in some time.", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.d("OmnioLocationListener", "onConnectionFailed");
        // While a resolution or error dialog is open, further failures are ignored so only one
        // prompt is shown at a time.
        if(activity != null && !mResolvingError) {
            if(connectionResult.hasResolution()) {
                try {
                    // The flag is set before the resolution starts, so a failure reported while it
                    // is on screen is skipped.
                    mResolvingError = true;
                    Log.d("OmnioLocationListener", "onConnectionFailed - starting resolution for result");
                    connectionResult.startResolutionForResult(activity, CONNECTION_FAILURE_RESOLUTION_REQUEST);
                } catch (IntentSender.SendIntentException e1) {
                    // There was an error with the resolution intent. Try again, with no
                    // resolution open.
                    mResolvingError = false;
                    // The flag is reset before reconnecting, so if this attempt fails too, the
                    // next onConnectionFailed can prompt again.
                    locationClient.connect();
                    Log.d("OmnioLocationListener", "onConnectionFailed - Connection resolution unsuccessful");
                }
            } else {
                Log.d("OmnioLocationListener", "onConnectionFailed - Error dialog");
                showErrorDialog(connectionResult.getErrorCode());
            }
        }
    }

    /**
     * Holds the most recently shown error fragment; it is replaced on each call to
     * showErrorDialog.
     */
    ErrorDialogFragment errorFragment;

    /**
     * If getErrorDialog returns null, nothing is shown and the activity is told at once that
     * location can't be had.
     */
    private void showErrorDialog(int errorCode) {
        if(activity != null) {
            Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(errorCode, activity, CONNECTION_FAILURE_RESOLUTION_REQUEST);
            if (errorDialog != null) {
                errorFragment = new ErrorDialogFragment();
                errorFragment.setDialog(errorDialog);
                Bundle args = new Bundle();
                // The error code is also stored in the arguments so the fragment can rebuild its
                // dialog after recreation, when the Dialog set here is gone.
                args.putInt(ErrorDialogFragment.ERROR_CODE, errorCode);
                errorFragment.setArguments(args);
                errorFragment.show(activity.getSupportFragmentManager(), "Omnio");
                // Set only when a dialog is actually shown; ErrorDialogFragment.onDismiss clears
                // it again.
                mResolvingError = true;
            } else {
                activity.cannotGetLocation();
            }
        }
    }

    /**
     * Returns true for the two request codes above and false for any other, so the activity can
     * pass unrelated results on to its own handling.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent intent) {
        boolean successfullyHandled = true;
        switch(requestCode) {
            case CONNECTION_FAILURE_RESOLUTION_REQUEST:
                // Cleared whatever the result, so a later failure can start a new resolution.
                mResolvingError = false;
                if(resultCode == Activity.RESULT_OK){
                    // Connecting is skipped if the client is already connecting or connected, to
                    // avoid a second connect on the same client.
                    if (!locationClient.isConnecting() && !locationClient.isConnected()) {
                        connect();
                    }
                } else
                {
                    activity.cannotGetLocation();
                }
                break;
            case REQUEST_CHECK_SETTINGS:
                // Result codes other than OK and CANCELED are ignored.
                switch (resultCode) {
                    case FragmentActivity.RESULT_OK:
                        // All required changes were successfully made
                        break;
                    case FragmentActivity.RESULT_CANCELED:
                        // The user was asked to change settings, but chose not to
                        activity.cannotGetLocation();
                        break;
                }
                break;
            default:
                successfullyHandled = false;
        }
        return successfullyHandled;
    }
    public interface OmnioLocationDependent {
        void onLocationChanged(Location newLocation);
        void registerForLocationUpdates();
    }

    /**
     * Wraps a prepared Dialog for the support fragment manager; onCreateDialog returns whatever
     * setDialog stored, or, once recreated, a new one for the error code in its arguments. Its
     * dismissal tells the activity's listener.
     */
    public static class ErrorDialogFragment extends DialogFragment {
        static final String ERROR_CODE = "error_code";
        private Dialog mDialog = null;

        public void setDialog(Dialog dialog) {
            mDialog = dialog;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // mDialog is null after the fragment is recreated; the dialog is then rebuilt from the
            // error code stored by showErrorDialog.
            if (mDialog == null)
                mDialog = GooglePlayServicesUtil.getErrorDialog(getArguments().getInt(ERROR_CODE), getActivity(), CONNECTION_FAILURE_RESOLUTION_REQUEST);
            return mDialog;
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            super.onDismiss(dialog);
            // The cast assumes the host is always an OmnioActivity, the only activity
            // showErrorDialog uses.
            OmnioActivity activity = (OmnioActivity) getActivity();
            // The dialog is also dismissed when its screen is torn down; that comes after detach.
            if (activity == null)
                return;
            // Reaches the host's listener to clear its private flag, which the nested class may
            // write directly; dismissal counts as giving up on location.
            activity.getOmnioLocationListener().mResolvingError = false;
            activity.cannotGetLocation();
            Log.d("OmnioLocationListener", "errorDialog onDismiss");
        }
    }
}
