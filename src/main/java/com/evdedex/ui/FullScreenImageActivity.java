/*
 * Shows one image full screen with pinch zoom from PhotoViewAttacher, taking it either as a URL
 * downloaded through the shared Volley queue or as a Bitmap carried in the launching Intent. The
 * static startActivity overloads build that Intent, and onCreate checks for the URI extra: when it
 * is absent the parcelled bitmap is shown at once, otherwise the spinner stays up until the
 * download arrives. imageReceived and mAttacher are shared between onCreate and the Volley
 * callbacks, which Volley delivers on the main thread.
 */
package com.evdedex.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.evdedex.data.OmnioFile;
import com.evdedex.network.VolleySingleton;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;

import in.agora.R;

import uk.co.senab.photoview.PhotoViewAttacher;

public class FullScreenImageActivity extends Activity {
	
	/**
	 * Extra keys; each launcher sets only one of them, and onCreate reads the URI key first.
	 */
	static final String INTENT_URI = "URI";
	static final String INTENT_BITMAP = "bitmap";
	private static final String TAG = "FullScreenActivity";

	ImageView imageView;
	View loadingSpinner;
	/**
	 * Set by the success callback so that a later error does not show a failure toast over an
	 * image already on screen.
	 */
	boolean imageReceived = false;
	PhotoViewAttacher mAttacher;
	RequestQueue queue;
	
	  @Override
	  protected void onCreate(Bundle savedInstanceState) {
	       super.onCreate(savedInstanceState);
	       setContentView(R.layout.full_image);
	       Intent intent = getIntent();
	       imageView = (ImageView) findViewById(R.id.imgDisplay);
	       loadingSpinner = findViewById(R.id.loadingSpinner);
	       ImageButton closeButton = (ImageButton) findViewById(R.id.btnClose);
	       
	       closeButton.setOnClickListener(new View.OnClickListener() {
	               @Override
	           public void onClick(View v) {
	                FullScreenImageActivity.this.finish();
	           }
	       });

	       queue = VolleySingleton.getInstance(getApplicationContext()).getRequestQueue();

	       // For the Bitmap overload no URI extra is added, so getString returns null and the
	       // parcelled bitmap branch is taken.
	       String myUri = intent.getExtras().getString(INTENT_URI);
	       if (myUri == null)
	       {
	    	   Bitmap bitmap = intent.getParcelableExtra(INTENT_BITMAP);
	    	   imageView.setImageBitmap(bitmap);
	    	   loadingSpinner.setVisibility(View.GONE);
	    	   // The attacher is created after the bitmap is set, so it wraps a view that already
	    	   // has content.
	    	   mAttacher = new PhotoViewAttacher(imageView);
	       }
	       else
	       {
	           // Max width and height of 0 tell Volley to decode the image at full size, with no
	           // downscaling.
	           ImageRequest request = new ImageRequest(myUri,
	     		    new Response.Listener<Bitmap>() {

	    					@Override
	    					public void onResponse(Bitmap bitmap) {
	    						imageReceived = true;
	    				        loadingSpinner.setVisibility(View.GONE);
	    						imageView.setImageBitmap(bitmap);
	    				        imageView.setVisibility(View.VISIBLE);
	    						// The first bitmap creates the attacher; if one already exists,
	    						// update() makes it recalculate for the newly set drawable.
	    						if (mAttacher == null)
	    							mAttacher = new PhotoViewAttacher(imageView);
	    						else
	    							mAttacher.update();
	    					} 
	     		    }, 0, 0, null,
	     		    new Response.ErrorListener() {
	     		        public void onErrorResponse(VolleyError error) {
	     		        	if (!imageReceived)
	     		        		Toast.makeText(FullScreenImageActivity.this, "Error downloading image", Toast.LENGTH_SHORT).show();
	     		        }
	     		    });
	           // The tag lets onDestroy cancel this download before it completes.
	           request.setTag(TAG);
	           queue.add(request);
	       }
	  }

	@Override
	protected void onDestroy() {
		// The download is only issued in onCreate, so it goes on while the screen is stopped. The
		// queue is the shared singleton, so this cancels every pending request tagged TAG, not
		// only this instance's.
		queue.cancelAll(TAG);
		super.onDestroy();
	}

	public static void startActivity(Context context, String uri)
	{
		Intent intent = new Intent(context, FullScreenImageActivity.class);
		intent.putExtra(INTENT_URI, uri);
		context.startActivity(intent);
	}

	/**
	 * Same Intent as the String overload, with the file's getURL() as the URI extra.
	 */
	public static void startActivity(Context context, OmnioFile file)
	{
		String uri = file.getURL(); 
		Intent intent = new Intent(context, FullScreenImageActivity.class);
		intent.putExtra(INTENT_URI, uri);
		context.startActivity(intent);
	}

	public static void startActivity(Context context, Bitmap bitmap)
	{
		Intent intent = new Intent(context, FullScreenImageActivity.class);
		// No URI extra is added here, which steers onCreate to the direct-display branch.
		intent.putExtra(INTENT_BITMAP, bitmap);
		context.startActivity(intent);
	}
	
	
	}
