/*
 * Decodes an image off the main thread from an app resource, a content Uri or a file path, chosen
 * by which constructor is used, sampling it down toward a requested size. Uri and file images are
 * also rotated upright. doInBackground reads, decodes, rotates and, if a BitmapCache was given,
 * caches the result; onPostExecute then puts it into the ImageView if that view still exists.
 * Failures are printed and sent to AnalyticsManager, and a null bitmap leaves the view untouched.
 */
package com.evdedex.utility;

import android.content.ContentResolver;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

public class BitmapWorkerTask extends AsyncTask<Void, Void, Bitmap> {
	private static final String ANALYTICS_NAME = "image-load-async-task";
	
	private static final int SOURCE_RESOURCES = 1;
	private static final int SOURCE_CONTENT_RESOLVER = 2;
	private static final int SOURCE_DIRECTORY = 3; 

	/**
	 * Held weakly so a running task does not keep the view, and through it the screen, from being
	 * collected.
	 */
	private final WeakReference<ImageView> imageViewReference;

	/**
	 * Fixed by the constructor and selects the branch in doInBackground; the fields for the other
	 * sources stay unset.
	 */
	private final int source;
	private final int myWidth;
	private final int myHeight;
	BitmapCache cache;
	String cacheKey;
	/**
	 * Picks which sampling rule calculateInSampleSize applies.
	 */
	boolean scaleDown = false;
	
	private Resources resources;
	private int resId;
	
	private ContentResolver resolver; 
	private Uri uri ;
	
	String filePath; 

	public BitmapWorkerTask(ImageView imageView, ContentResolver resolver, Uri img, int width, int height) {
		imageViewReference = new WeakReference<ImageView>(imageView);
		this.resolver = resolver; 
		this.uri = img; 
		this.myWidth = width;
		this.myHeight = height;
		this.source = SOURCE_CONTENT_RESOLVER; 
	}
	
	public BitmapWorkerTask(ImageView imageView, Resources resources, int resId, int width, int height) {
		imageViewReference = new WeakReference<ImageView>(imageView);
		this.resources = resources;
		this.resId = resId;
		this.myWidth = width;
		this.myHeight = height;
		this.source = SOURCE_RESOURCES;
	}
	
	public BitmapWorkerTask(ImageView imageView, String filePath, int width, int height) {
		imageViewReference = new WeakReference<ImageView>(imageView);
		this.filePath = filePath;
		this.myWidth = width;
		this.myHeight = height;
		this.source = SOURCE_DIRECTORY;
	}
	
	/**
	 * Must be called before execute, because doInBackground reads the cache and key when it
	 * finishes decoding.
	 */
	public void setCache(BitmapCache mycache, String cachekey){
		this.cache = mycache;
		this.cacheKey = cachekey;
	}
	
	public void scaleDown(boolean val){
		this.scaleDown = val;
	}

	@Override
	protected Bitmap doInBackground(Void... params) {
		Bitmap bitmap = null; 
		
		InputStream stream = null;
		
		try {
			// Resource images are decoded without any rotation step.
			if (this.source == SOURCE_RESOURCES){
				stream = this.resources.openRawResource(this.resId);
				bitmap = BitmapWorkerTask.decodeSampledBitmapFromResourceMemOpt(stream, myWidth, myHeight, this.scaleDown);
			} else if (this.source == SOURCE_CONTENT_RESOLVER){
				stream = resolver.openInputStream(this.uri);
				bitmap = BitmapWorkerTask.decodeSampledBitmapFromResourceMemOpt(stream, myWidth, myHeight, this.scaleDown);
				// If this lookup throws, the catch below leaves bitmap as the unrotated decode,
				// which is still cached and returned.
				int orientation = getOrientation(resolver, this.uri);
				bitmap = BitmapWorkerTask.rotateBitmap(bitmap, orientation);
			} else if (this.source == SOURCE_DIRECTORY) {
				// No stream is opened here; the file is opened by the decoder itself, so the
				// finally block has nothing to close.
				bitmap = BitmapWorkerTask.loadImageFromDirectory(this.filePath, myWidth, myHeight, this.scaleDown);
				int orientation = BitmapWorkerTask.getOrientation(this.filePath); 
				bitmap = BitmapWorkerTask.rotateBitmap(bitmap, orientation);
			}
		} catch (Exception e) {
			e.printStackTrace(); 
			AnalyticsManager.sendException(e);
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) { }
			}
		}	
		
		// Only non-null results are cached, under the key from setCache.
		if (this.cache != null && bitmap != null){
			this.cache.addBitmapToMemoryCache(this.cacheKey, bitmap);
		}
		
		return bitmap;
	}

	// Once complete, see if ImageView is still around and set bitmap.
	@Override
	protected void onPostExecute(Bitmap bitmap) {
		// A collected view or a failed decode leaves the view as it was.
		if (imageViewReference != null && bitmap != null) {
			final ImageView imageView = imageViewReference.get();
			if (imageView != null) {
				imageView.setImageBitmap(bitmap);
			}			
		}
	}

	/**
	 * Returns a power of two. For a 4000x3000 image and 128x128: with scaledown it doubles until
	 * both sides fit, 4000/32=125 and 3000/32=93, giving 32. Otherwise it keeps both halved sides
	 * above the request, 2000/16=125 fails so it stops at 16, decoding about 250x187.
	 */
	private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight, boolean scaledown) {
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;
		
		if (scaledown){
				while (height/inSampleSize > reqHeight || width/inSampleSize > reqWidth){
					inSampleSize *= 2;
				}
		} else {
			if (height > reqHeight || width > reqWidth) {

				final int halfHeight = height / 2;
				final int halfWidth = width / 2;
			
				// Calculate the largest inSampleSize value that is a power of 2 and keeps both
				// height and width larger than the requested height and width.
				while ((halfHeight / inSampleSize) > reqHeight
				&& (halfWidth / inSampleSize) > reqWidth) {
					inSampleSize *= 2;
				}
			}
		}
		
		return inSampleSize;
	}

	/**
	 * The whole stream is buffered in memory because it is read once but decoded twice: first for
	 * bounds only, then at the computed sample size. Any exception yields null.
	 */
	private static Bitmap decodeSampledBitmapFromResourceMemOpt(InputStream inputStream, int reqWidth, int reqHeight, boolean scaleDown) {
		byte[] byteArr = new byte[0];
		byte[] buffer = new byte[1024];
		int len;
		int count = 0;

		Bitmap bitmap = null; 
		
		try {
			while ((len = inputStream.read(buffer)) > -1) {
				if (len != 0) {
					// The buffer grows to twice the needed size, e.g. a first 1024-byte read gives
					// 2048, and a third read reaching 3072 gives 6144.
					if (count + len > byteArr.length) {
						byte[] newbuf = new byte[(count + len) * 2];
						System.arraycopy(byteArr, 0, newbuf, 0, count);
						byteArr = newbuf;
					}
	
					System.arraycopy(buffer, 0, byteArr, count, len);
					count = count + len;
				}
			}
	
			final BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(byteArr, 0, count, options);
	
			// sets sample size based on options
			options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight, scaleDown);
			
			// sets memory optimizations
			options.inPurgeable = true;
			options.inInputShareable = true;
	
			// Decode bitmap with inSampleSize set
			options.inJustDecodeBounds = false;
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			bitmap = BitmapFactory.decodeByteArray(byteArr, 0, count, options);
		} catch (Exception e) {
			e.printStackTrace(); 
			AnalyticsManager.sendException(e);
		} 
		
		return bitmap; 
	}
	
	
	/**
	 * Reads the file twice, once for dimensions and once sampled; a file that cannot be decoded
	 * gives null rather than an exception.
	 */
	private static Bitmap loadImageFromDirectory(String mCurrentPhotoPath, int targetW, int targetH, boolean scaledown) {
	    // Get the dimensions of the bitmap
	    BitmapFactory.Options bmOptions = new BitmapFactory.Options();
	    bmOptions.inJustDecodeBounds = true;
	    BitmapFactory.decodeFile(mCurrentPhotoPath, bmOptions);

	    // Decode the image file into a Bitmap with the computed sample size
	    bmOptions.inJustDecodeBounds = false;
	    bmOptions.inSampleSize = calculateInSampleSize(bmOptions, targetW, targetH, scaledown);
	    bmOptions.inPurgeable = true;

	    Bitmap bitmap = BitmapFactory.decodeFile(mCurrentPhotoPath, bmOptions);
		return bitmap; 
	}
	
	/**
	 * Uses the MediaStore orientation column in degrees; a null cursor or any row count other than
	 * one gives 0.
	 */
	private static int getOrientation(ContentResolver resolver, Uri photoUri) {
		Cursor cursor = resolver.query(photoUri,
	            new String[] { MediaStore.Images.ImageColumns.ORIENTATION },
	            null, null, null);

		int orientation;
		if (cursor == null) {
			orientation = 0;
		} else if (cursor.getCount() != 1) {
	        orientation = 0;
	    } else {
	    	cursor.moveToFirst();
	    	orientation = cursor.getInt(0);
	    }
		if (cursor != null)
			cursor.close();
		
		return orientation;
	}
	
	/**
	 * Only the three pure rotation tags map to degrees; any other EXIF value, including flips,
	 * gives 0. An unreadable file throws IOException to the caller.
	 */
	private static int getOrientation(String mCurrentPhotoPath) throws IOException {
		int orientation; 
		
		ExifInterface exif = new ExifInterface(mCurrentPhotoPath);
		
		int exifOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,ExifInterface.ORIENTATION_NORMAL);
		orientation = 0; 
		switch(exifOrientation)
		{
			case ExifInterface.ORIENTATION_ROTATE_90:
				orientation=90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				orientation=180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				orientation=270;
				break;
		}
		
		return orientation;
	}
	
	/**
	 * A null source gives null; otherwise a new filtered bitmap rotated by angle degrees about the
	 * origin, sized to fit the result.
	 */
	public static Bitmap rotateBitmap(Bitmap source, float angle) {
		Bitmap returnBitmap = null;
		if (source == null){
			Log.d("OmnioApplication", "RotateImage, Source file = null. This is stupid");
		} else {
			Matrix matrix = new Matrix();
			matrix.postRotate(angle);
			returnBitmap = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
		}
		
		return returnBitmap;
	}
	
}
