package com.evdedex.loginflow;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.IntentSender;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.evdedex.network.ParseExceptionHelper;
import com.evdedex.utility.AnalyticsManager;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.Plus;
import com.parse.FunctionCallback;
import com.parse.LogInCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseFacebookUtils;
import com.parse.ParseTwitterUtils;
import com.parse.ParseUser;

import in.agora.R;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class SignUpOrLoginActivity extends FragmentActivity {

	/**
	 * The request codes must stay distinct, because onActivityResult routes on them alone.
	 */
	private static final int RC_SIGN_IN = 1110;
	public static final int FB_LOGIN = 1212;
	public static final String TAG = "SignUpOrLogin";
	private static final int GAUTH_CODE_REQUEST_CODE = 1234;


	ImageSlideshowPagerAdapter mAdapter;
	ViewPager mPager;
	private Dialog progressDialog;
	CirclePageIndicator mCircleIndicator;

	private MyGooglePlusConnecter gConnecter = new MyGooglePlusConnecter();

	//shared state for google plus signin 
	private GoogleApiClient mGoogleApiClient;
	private boolean mIntentInProgress;
	private boolean mSignInClicked;

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// mGoogleApiClient is built in onCreate, so it is non-null here.
		if(mGoogleApiClient.isConnected())
			mGoogleApiClient.disconnect();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.login_activity_main);


		// Locate the ViewPager
		mPager = (ViewPager) findViewById(R.id.pager);
		// Set ViewPagerAdapter into ViewPager
		mAdapter = new ImageSlideshowPagerAdapter(getSupportFragmentManager(), mPager);
		mPager.setAdapter(mAdapter);
		mAdapter.setAutoScroll();
		// Set up the circles
		mCircleIndicator = (CirclePageIndicator)findViewById(R.id.indicator_circle);
		mCircleIndicator.setViewPager(mPager);
		mCircleIndicator.setSnap(true); //so only when we swipe fully do we move page
		
		mGoogleApiClient = new GoogleApiClient.Builder(this)
		.addConnectionCallbacks(gConnecter)
		.addOnConnectionFailedListener(gConnecter)
		.addApi(Plus.API)
		.addScope(Plus.SCOPE_PLUS_LOGIN)
		.build();
		
		((Button)findViewById(R.id.signUpButton)).setOnClickListener(new View.OnClickListener()  {
			@Override
			public void onClick(View v){
				//go to sign up activity
				Intent i = new Intent(SignUpOrLoginActivity.this, SignUpActivity.class);
				// NO_HISTORY removes the sign-up screen once the user leaves it, so Back from a
				// later screen does not return to it.
				i.setFlags(i.getFlags()|Intent.FLAG_ACTIVITY_NO_HISTORY);
				SignUpOrLoginActivity.this.startActivity(i);
				SignUpOrLoginActivity.this.overridePendingTransition(R.anim.bottom_slide_in, 0); //custom animation. no transition for other one since its 0

			}
		});
		
		((Button)findViewById(R.id.facebookLoginButton)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onFacebookLoginButtonClicked();
				AnalyticsManager.sendEvent("loginflow", "facebook", "buttonpressed");
			}
		});
		
		((Button)findViewById(R.id.twitterLoginButton)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onTwitterLoginButtonClicked();
				AnalyticsManager.sendEvent("loginflow", "twitter", "buttonpressed");
			}
		});
		
		((Button)findViewById(R.id.gplusLoginButton)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onGoogleLoginButtonClicked();
				AnalyticsManager.sendEvent("loginflow", "google", "buttonpressed");
			}
		});
		
		((TextView)findViewById(R.id.loginButton)).setOnClickListener(new View.OnClickListener()  {
			@Override
			public void onClick(View v){
				//go to login activity
				Intent i = new Intent(SignUpOrLoginActivity.this, LoginActivity.class);
				// NO_HISTORY removes the login screen once the user leaves it, so Back from a
				// later screen does not return to it.
				i.setFlags(i.getFlags()|Intent.FLAG_ACTIVITY_NO_HISTORY);
				SignUpOrLoginActivity.this.startActivity(i);
				SignUpOrLoginActivity.this.overridePendingTransition(R.anim.bottom_slide_in, 0); //custom animation. no transition for other one since its 0

			}
		});

	}

	/** What happens when we click Facebook Login Button */
	private void onFacebookLoginButtonClicked() {
		progressDialog = ProgressDialog.show(SignUpOrLoginActivity.this, "", "Logging in...", true);
		List<String> permissions = Arrays.asList("public_profile", "user_friends", "email");
		ParseFacebookUtils.logInWithReadPermissionsInBackground(this, permissions, new LogInCallback() {
			@Override
			public void done(ParseUser user, ParseException err) {
				SignUpOrLoginActivity.this.progressDialog.dismiss();
				if(err != null) {
					Toast toast = Toast.makeText(SignUpOrLoginActivity.this ,ParseExceptionHelper.getMessage(err,SignUpOrLoginActivity.this),
							Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.BOTTOM,0,0); 
					toast.show();     
				}
				// When err is set, user is null too, so the toast and the "cancelled or error"
				// event both fire.
				if (user == null) {
					Log.d(TAG, "Uh oh. The user cancelled the Facebook login. Error:" + err);
					AnalyticsManager.sendEvent("loginflow", "facebook","cancelled or error");
				} else if (user.isNew()) {
					Log.d(TAG, "User signed up and logged in through Facebook! Error:" + err);
					LoginUtilities.userJustLoggedIn(user, SignUpOrLoginActivity.this);
					AnalyticsManager.sendEvent("loginflow", "facebook", "newuser");
				}
				else {
					AnalyticsManager.sendEvent("loginflow", "facebook", "existinguser");
					LoginUtilities.userJustLoggedIn(user, SignUpOrLoginActivity.this);
				}
			}
		});
	}


	/** Deals with what happens when we login through Twitter */
	private void onTwitterLoginButtonClicked() {
		progressDialog = ProgressDialog.show(SignUpOrLoginActivity.this, "", "Logging in...", true);
		ParseTwitterUtils.logIn(this, new LogInCallback() {
			@Override
			public void done(ParseUser user, ParseException err) {
				SignUpOrLoginActivity.this.progressDialog.dismiss();
				if(err != null) {
					Toast toast = Toast.makeText(SignUpOrLoginActivity.this ,ParseExceptionHelper.getMessage(err,SignUpOrLoginActivity.this),
							Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.BOTTOM,0,0); 
					toast.show();     
				}
				// When err is set, user is null too, so the toast and the "cancelled or error"
				// event both fire.
				if (user == null) {
					AnalyticsManager.sendEvent("loginflow", "twitter","cancelled or error");
					Log.d("MyApp", "Uh oh. The user cancelled the Twitter login.");
				} else if (user.isNew()) {
					Log.d("MyApp", "User signed up and logged in through Twitter!");
					LoginUtilities.userJustLoggedIn(user, SignUpOrLoginActivity.this);
					AnalyticsManager.sendEvent("loginflow", "twitter", "newuser");
				} else {
					Log.d("MyApp", "User logged in through Twitter!");
					LoginUtilities.userJustLoggedIn(user, SignUpOrLoginActivity.this);
					AnalyticsManager.sendEvent("loginflow", "twitter", "existinguser");
				}
			}
		});
	}

	/** Deals with what happens when we login through Google Plus */
	private void onGoogleLoginButtonClicked(){
		// Disconnecting first forces a fresh connect, so onConnected and the token fetch run again
		// even if the client was already connected.
		if(mGoogleApiClient.isConnected()){ //in signup flow start by disconnecting
			mGoogleApiClient.disconnect();
		}
		progressDialog = ProgressDialog.show(SignUpOrLoginActivity.this, "", "Logging in through Google...", true);
		mSignInClicked = true;
		// Avoids calling connect twice while an attempt is in flight.
		if (!mGoogleApiClient.isConnecting())
			mGoogleApiClient.connect();
	}


	/** Routes results from the Facebook login, the Google sign-in resolution and the Google auth token recovery.
	 * The token recovery uses its own request code, separate from the sign-in resolution one.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Hands the Facebook result to Parse, which completes the callback in
		// onFacebookLoginButtonClicked.
		if (requestCode == FB_LOGIN) {
			// Called from Facebook Login
			ParseFacebookUtils.onActivityResult(requestCode,resultCode,data);
		}
		if (requestCode == RC_SIGN_IN) {
			// Called from MyGoogleConnecter
			if (resultCode != RESULT_OK) {
				// Clearing this means the next connection failure only shows a toast instead of
				// relaunching the resolution, which ends the loop when the user backs out.
				mSignInClicked = false;
			}
			mIntentInProgress = false;
			// Retries the connection after the resolution screen returns, whatever its outcome.
			if (!mGoogleApiClient.isConnecting()) {
				mGoogleApiClient.connect();
			}
		}
		// Runs on any result code, including cancel. token_attempt is what bounds the retries.
		if(requestCode == GAUTH_CODE_REQUEST_CODE){
			mIntentInProgress = false;
			gConnecter.getAndUseAuthTokenInAsyncTask();
		}
		// Called for every request code, including the ones handled above.
		super.onActivityResult(requestCode, resultCode, data);
	}

	/** Google Plus class for methods/oncallbacks etc */
	private class MyGooglePlusConnecter implements
	GoogleApiClient.ConnectionCallbacks,
	GoogleApiClient.OnConnectionFailedListener 
	{ 
		private ConnectionResult mConnectionResult;
		int token_attempt;

		/** Deals with ConnectionResult */
		@Override
		public void onConnectionFailed(ConnectionResult result) {
			// While a resolution intent is on screen, further failures are ignored so a second
			// resolution is not stacked. The RC_SIGN_IN result clears the flag.
			if (!mIntentInProgress) {
				mConnectionResult = result;
				// Resolution is started only for a user-initiated sign-in. Otherwise the failure
				// is just reported.
				if (mSignInClicked) {
					resolveSignInError();
				} else {
					SignUpOrLoginActivity.this.progressDialog.dismiss();
					Toast.makeText(SignUpOrLoginActivity.this, "Could not connect to Google!", Toast.LENGTH_SHORT).show();
				}
			}
		}

		/** Starts getting the auth token once connected */
		@Override
		public void onConnected(Bundle connectionHint) {
			mSignInClicked = false;
			// Each successful connection gets a fresh allowance of token recovery attempts.
			token_attempt = 0;
			Toast.makeText(SignUpOrLoginActivity.this, "User is connected!", Toast.LENGTH_SHORT).show();
			SignUpOrLoginActivity.this.progressDialog.dismiss();
			// at this point, we're connected so should be okay
			getAndUseAuthTokenInAsyncTask();
		}

		/** We sometimes get disconnected from GoogleService. If this happens, just re-connect */
		@Override
		public void onConnectionSuspended(int cause) {
			// progressDialog is only assigned once a login flow starts, hence the null check here.
			if (SignUpOrLoginActivity.this.progressDialog != null)
				SignUpOrLoginActivity.this.progressDialog.dismiss();
			// Reconnecting after a suspension leads back to onConnected, which starts the token
			// fetch again.
			mGoogleApiClient.connect();
		}

		/* Resolve Sign in errors (with account picker etc?)*/
		public void resolveSignInError() {
			if (mConnectionResult.hasResolution()) {
				try {
					mIntentInProgress = true;
					mConnectionResult.startResolutionForResult(SignUpOrLoginActivity.this, RC_SIGN_IN);
				} catch (IntentSender.SendIntentException e) {
					// The intent was canceled before it was sent.  Return to the default
					// state and attempt to connect to get an updated ConnectionResult.
					mIntentInProgress = false;
					mGoogleApiClient.connect();
				}
			}
		}

		/**
		 * The dialog is shown on the UI thread before the blocking fetch moves to the background.
		 */
		void getAndUseAuthTokenInAsyncTask() {
			SignUpOrLoginActivity.this.progressDialog = ProgressDialog.show(SignUpOrLoginActivity.this, "", "Getting access token..", true);
			AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
				@Override
				protected String doInBackground(Void... params) {
					String token = getTokenBlocking() ;
					return token; // send to postexecute
				}

				@Override
				protected void onPostExecute(String token) {
					SignUpOrLoginActivity.this.progressDialog.dismiss();
					if (token == null) {
						// Error retrieving token. While a recovery screen is open, the client stays
						// connected for the retry that its result starts.
						if (!mIntentInProgress) {
							mGoogleApiClient.disconnect();
							Toast.makeText(SignUpOrLoginActivity.this, "Could not get token", Toast.LENGTH_SHORT).show();
						}
						return;
					} else {
						signIntoParse(token);
						return;
					}
				}
			};
			// Execute token grabbing async task
			task.execute((Void) null);
		}

		/**
		 * Blocking, so it must run off the main thread. Every failure path returns null, and all
		 * exceptions except the recoverable one are swallowed.
		 */
		public String getTokenBlocking() {
			String clientID = "YOUR_CLIENT_ID.apps.googleusercontent.com";
			String scopelist = "openid https://www.googleapis.com/auth/plus.login email https://www.googleapis.com/auth/plus.mehttps://www.googleapis.com/auth/userinfo.email";
			// In the GoogleAuthUtil "oauth2:server:client_id:...:api_scope:..." form, getToken
			// returns a one-time server code rather than an access token. That is why it is sent
			// to the cloud function under "code".
			String scope = "oauth2:server:client_id:" + clientID + ":api_scope:" + scopelist;
			String accesstoken = null;

			try {
				accesstoken = GoogleAuthUtil.getToken(SignUpOrLoginActivity.this, 
						Plus.AccountApi.getAccountName(mGoogleApiClient),
						scope);
			} catch (IOException transientEx) {
			} catch (UserRecoverableAuthException e) {
				// Caps token recovery at three launches per connection. Each recovery result
				// re-enters getAndUseAuthTokenInAsyncTask through onActivityResult, so without
				// this cap a recovery that keeps failing would relaunch itself over and over.
				// onConnected resets the count to 0.
				if (token_attempt < 3) //only use this <3 times
				{
					token_attempt++;
					mIntentInProgress = true;
					SignUpOrLoginActivity.this.startActivityForResult(e.getIntent(), GAUTH_CODE_REQUEST_CODE);
				}
				// Returning null makes onPostExecute disconnect and show "Could not get token",
				// unless the recovery screen has been opened.
				return null;
			} catch (GoogleAuthException authEx) {
				// The call is not ever expected to succeed
				// assuming we have already verified that
				// Google Play services is installed.
			} catch (Exception e) {
				//other forms of error
			}
			return accesstoken;
		}

		public void signIntoParse(String accessToken) {
			SignUpOrLoginActivity.this.progressDialog = ProgressDialog.show(SignUpOrLoginActivity.this, "", "Logging into Parse...", true);
			// With a null token no cloud call is made and the dialog below is simply dismissed.
			if (accessToken != null) {
				//call parse cloud function
				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("code", accessToken);
				ParseCloud.callFunctionInBackground("googlePlusSignIn", params, new FunctionCallback<ParseUser>() {
					@Override
					public void done(ParseUser object, ParseException e) {
						if(e != null){
							mGoogleApiClient.disconnect();
							Toast.makeText(SignUpOrLoginActivity.this, "Could not connect to server", Toast.LENGTH_SHORT).show();
							Log.d("Omnio GConnector", "signIntoParse cloudFunction returned error");
							return;
						}
						else {
							// Makes the user behind the session token returned by the cloud
							// function the current local user.
							ParseUser.becomeInBackground(object.getSessionToken(), new LogInCallback(){
								@Override
								public void done(ParseUser user, ParseException err) {
									if (user == null) {
										mGoogleApiClient.disconnect();
										Toast.makeText(SignUpOrLoginActivity.this, "Error signing in !", Toast.LENGTH_SHORT).show();
										Log.d("MyApp", "Uh oh. The user cancelled the G+ login.");
									} else if (user.isNew()) {
										Log.d("MyApp", "User signed up and logged in through Google Plus!");
										LoginUtilities.userJustLoggedIn(user, SignUpOrLoginActivity.this);
									} else {
										Log.d("MyApp", "User logged in through Google Plus!");
										LoginUtilities.userJustLoggedIn(user, SignUpOrLoginActivity.this);
									}
								}
							});
						}
					
					}
				});
			}
			SignUpOrLoginActivity.this.progressDialog.dismiss();
		}
	}
}
