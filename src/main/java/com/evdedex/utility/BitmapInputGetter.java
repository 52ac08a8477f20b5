/*
 * Lets a screen get an image from the gallery or the camera, optionally crop it, and decode it at
 * a bounded size into an ImageView. The host activity or fragment starts the flow with
 * startImageOptions or one of the start methods. It must then forward every onActivityResult to
 * onActivityResultProxy, which dispatches on the request code to cropping or to a BitmapWorkerTask
 * whose completion stores the bitmap and notifies the ImageSelectedListener. The camera file path
 * in mCurrentPhotoPath has to survive the camera round trip, so the host calls onSaveInstanceState
 * and passes the saved bundle back to the constructor when it is recreated.
 */
package com.evdedex.utility;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.widget.ImageView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.soundcloud.android.crop.Crop;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class BitmapInputGetter {
	/**
	 * Request codes for the four result paths; they must not collide with the host's own codes,
	 * because onActivityResultProxy claims any result carrying one of them.
	 */
	private static final int REQUEST_IMAGE_CAMERA_SAMSUNG = 3143;
	private static final int REQUEST_IMAGE_CAMERA = 1414;
	private static final int REQUEST_IMAGE_GALLERY = 1732; 
	private static final int PIC_CROP = 2000; 

	public interface ImageSelectedListener {
		public void onSelectionComplete(Bitmap imageSelected); 
	}
	
	public interface ImageDeletedListener {
		public void onDeleteSelected(); 
	}
	
	/**
	 * Must be set before any result arrives: both startBitmapWorkerTask overloads call it in
	 * onPostExecute without a null check.
	 */
	ImageSelectedListener listener;
	ImageDeletedListener deleteListener;
	
	//Bitmap attributes
	int reqImageWidth = 128;
	/**
	 * Bounds for decoding and for the crop's maximum size; the constructor always replaces these
	 * defaults.
	 */
	int reqImageHeight = 128;
	int cropAspectX = 1;
	int cropAspectY = 1;
	Bitmap selectedBitmap = null;
	
	//Operational characteristics
	boolean performCrop = false; 
	boolean addCameraPicToGallery = true;
	/**
	 * Only setDeleteListener turns this on, and nothing turns it off; it decides whether the
	 * dialog offers the delete button.
	 */
	boolean canDelete = false;
	
	Activity activity; 
	Fragment fragment; 
	ImageView imageView; 
	/**
	 * File created for the camera to write into; set by createImageFile and restored from the
	 * "fileName" key after recreation.
	 */
	String mCurrentPhotoPath; 
	/**
	 * Path of the image that was finally decoded: the gallery file, the camera file, the newest
	 * MediaStore image, or the cached crop output.
	 */
	String finalPhotoPath;
	
	/**
	 * Activity host: results are started from and delivered to the activity.
	 */
	public BitmapInputGetter(Activity activity, ImageView imageView, int width, int height, Bundle savedInstanceState){
		this.activity = activity;
		this.imageView = imageView;
		this.reqImageHeight = height;
		this.reqImageWidth = width; 
		
		if (savedInstanceState != null) {
			this.mCurrentPhotoPath = savedInstanceState.getString("fileName");
		}
	}
	
	/**
	 * Fragment host: fragment.getActivity() is read here, so the fragment must already be
	 * attached, and results are started through the fragment so they come back to its
	 * onActivityResult.
	 */
	public BitmapInputGetter(Fragment fragment, ImageView imageView, int width, int height, Bundle savedInstanceState){
		this.fragment = fragment;
		this.imageView = imageView;
		this.reqImageHeight = height;
		this.reqImageWidth = width; 
		this.activity = fragment.getActivity();
		
		if (savedInstanceState != null) {
			this.mCurrentPhotoPath = savedInstanceState.getString("fileName");
		}
	}
	
	public void setImageSelectedListener(ImageSelectedListener listener) {
		this.listener = listener; 
	}
	
	public void setAddCameraPicToGallery(boolean add){
		this.addCameraPicToGallery = add;
	}
	
	/**
	 * The aspect ratio is passed to the cropper, e.g. 1 and 1 gives a square crop, capped at
	 * reqImageWidth by reqImageHeight.
	 */
	public void setPerformCrop(boolean perform, int aspectX, int aspectY) {
		this.performCrop = perform;
		this.cropAspectX = aspectX;
		this.cropAspectY = aspectY;
	}
	
	public void setDeleteListener(ImageDeletedListener deleteListener){
		this.canDelete = true; 
		this.deleteListener = deleteListener;
	}
	
	public Bitmap getBitmap(){
		return this.selectedBitmap;
	}
	
	public String getBitmapPath(){
		return this.finalPhotoPath;
	}
	
	/**
	 * The key must match the one the constructors read, or a recreated host loses the camera file
	 * path.
	 */
	public void onSaveInstanceState(Bundle bundle) {
		if (this.mCurrentPhotoPath != null) {
			bundle.putString("fileName", mCurrentPhotoPath);
		}
	}
	
	/* 
	 * Function to start the image options
	 **/
	public void startImageOptions(){
		// Gallery is always offered; the camera label is set only when the device reports a
		// camera, and the delete label only after a delete listener was registered.
		MaterialDialog.Builder builder = new MaterialDialog.Builder(activity)
        .content("Select action")
        .positiveText("Upload from Gallery")
        .forceStacking(true)
        .callback(new MaterialDialog.ButtonCallback() {
            @Override
            public void onPositive(MaterialDialog dialog) {
                startGalleryIntent(); 
            }

            @Override
            public void onNeutral(MaterialDialog dialog) {
            	delete();
            }
            
            @Override
            public void onNegative(MaterialDialog dialog) {
                startCameraIntent(); 
            }
			});
		if (activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) builder.negativeText("Take Photo");
		if (canDelete) builder.neutralText("Delete existing");
		builder.show();
	}
	
	/**
	 * Only the held bitmap is cleared; finalPhotoPath and the ImageView keep their old values, so
	 * the listener must clear the view if needed.
	 */
	public void delete(){
		this.selectedBitmap = null;
		if (this.deleteListener != null) this.deleteListener.onDeleteSelected();
	}
	
	/**
	 * Runs only with external storage mounted. createImageFile sets mCurrentPhotoPath as a side
	 * effect; if it throws, photoFile stays null and nothing is launched.
	 */
	public void startCameraIntent(){
	    if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			File photoFile = null; 
			int activityResultCode; 
			String manufacturer = android.os.Build.MANUFACTURER;
			Intent takePictureIntent;
			
			try {
				photoFile = createImageFile(); 
							
			} catch (IOException ex) {
				// Error occurred while creating the File
			}
			
			if (photoFile != null) {
				// This branch passes no EXTRA_OUTPUT, so its result is read back through
				// cameraImageUri rather than mCurrentPhotoPath.
				if (manufacturer.equalsIgnoreCase("samsung222")){
					takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            		activityResultCode = REQUEST_IMAGE_CAMERA_SAMSUNG; 
				} else {
					takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					// The camera writes the full image into photoFile, so the returned Intent is
					// not used on the REQUEST_IMAGE_CAMERA path.
					takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
					activityResultCode = REQUEST_IMAGE_CAMERA; 
				}
				
				// When no app can handle the capture intent, nothing is launched and no feedback
				// is given.
				if (takePictureIntent.resolveActivity(activity.getPackageManager()) != null) {
					if (fragment != null){
						fragment.startActivityForResult(takePictureIntent, activityResultCode);
					} else {
						activity.startActivityForResult(takePictureIntent, activityResultCode);
					}
				}
			}
		}
	}
	
	/**
	 * The picked image comes back as a content Uri in the result Intent's data.
	 */
	public void startGalleryIntent() {
		Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
		photoPickerIntent.setType("image/*");
		
		if (fragment != null){
			fragment.startActivityForResult(photoPickerIntent, REQUEST_IMAGE_GALLERY);
		} else {
			activity.startActivityForResult(photoPickerIntent, REQUEST_IMAGE_GALLERY);
		}		
	}

	/**
	 * The output always goes to the same "cropped" file in the cache directory, so each crop
	 * overwrites the last. The fragment variant passes the fragment so the result is routed to its
	 * onActivityResult.
	 */
	private void startCropIntent(Uri picUri) {
		Uri outputUri = Uri.fromFile(new File(this.activity.getCacheDir(), "cropped"));
		if (fragment != null){				
			Crop.of(picUri, outputUri).withAspect(this.cropAspectX, this.cropAspectY).withMaxSize(this.reqImageWidth, this.reqImageHeight).start(activity.getApplicationContext(), this.fragment, PIC_CROP);
		} else {
			Crop.of(picUri, outputUri).withAspect(this.cropAspectX, this.cropAspectY).withMaxSize(this.reqImageWidth, this.reqImageHeight).start(this.activity, PIC_CROP); 
		}
	}

	private void startCropIntentOld(Uri picUri) {
		 try {
		        //call the standard crop action intent (the user device may not support it)
		    Intent cropIntent = new Intent("com.android.camera.action.CROP"); 
		    
		    cropIntent.setDataAndType(picUri, "image/*");
		    cropIntent.putExtra("crop", "true");
		    cropIntent.putExtra("aspectX", this.cropAspectX);
		    cropIntent.putExtra("aspectY", this.cropAspectY);
		    cropIntent.putExtra("outputX", this.reqImageWidth);
		    cropIntent.putExtra("outputY", this.reqImageHeight);
		    cropIntent.putExtra("return-data", true);
		    
		    if (fragment != null){
				fragment.startActivityForResult(cropIntent, PIC_CROP);
			} else {
				activity.startActivityForResult(cropIntent, PIC_CROP);
			}
		    
		 }
		 catch(ActivityNotFoundException anfe){
		    //display an error message
		    String errorMessage = "Whoops - your device doesn't support the crop action!";
		    Toast toast = Toast.makeText(this.activity, errorMessage, Toast.LENGTH_SHORT);
		    toast.show();
		 }
	}
	
	/* 
	 * Must call this in the activity result function of the applicable activity 
	 * Returns true if ActivityResultCode uses this function 
	 **/
	public boolean onActivityResultProxy(int requestCode, int resultCode, Intent imageReturnedIntent) {
		// Stays true for any of the four codes even when the user cancelled; only unknown codes
		// return false so the host can handle them itself.
		boolean valid = true; 
		
		switch(requestCode) { 
		case REQUEST_IMAGE_GALLERY:
            if(resultCode == this.activity.RESULT_OK){
                Uri selectedImageUri = imageReturnedIntent.getData();

    			if (this.performCrop) {
    				startCropIntent(selectedImageUri); 
    			} else {
    				// getPath needs a Uri whose MediaStore DATA column can be read; the bitmap
    				// itself is decoded through the content resolver.
    				this.finalPhotoPath = getPath(selectedImageUri); 
    				startBitmapWorkerTask(selectedImageUri); 
    			}
            }
            
            break; 
		// The photo is assumed to be the newest image in MediaStore; for cropping its file path is
		// turned into a file Uri.
		case REQUEST_IMAGE_CAMERA_SAMSUNG:
            if(resultCode == this.activity.RESULT_OK){                  
            	String imageUri = cameraImageUri(); 
            	
    			if (this.performCrop) {
    				startCropIntent(getImageUri(imageUri)); 
    			} else {
    				this.finalPhotoPath = imageUri; 
    				startBitmapWorkerTask(imageUri);
    			}
            }
            
            break; 
        case REQUEST_IMAGE_CAMERA:
            if(resultCode == this.activity.RESULT_OK){                  
                // The scan broadcast goes out before decoding, so the file is offered to the
                // gallery even if the user then crops it.
                if (this.addCameraPicToGallery) galleryAddCameraPic();
                
    			if (this.performCrop) {
    				// mCurrentPhotoPath must still hold the path from startCameraIntent, which is
    				// why it is saved and restored across recreation.
    				startCropIntent(getImageUri(this.mCurrentPhotoPath)); 
    			} else {
    				this.finalPhotoPath = mCurrentPhotoPath; 
    				startBitmapWorkerTask(this.mCurrentPhotoPath);
    			}
            }
            
            break; 
        case PIC_CROP: 
        	if(resultCode == this.activity.RESULT_OK){                  
        		// Crop.getOutput returns the cache file Uri given in startCropIntent; it is
        		// decoded through the content resolver overload.
        		Uri uri = Crop.getOutput(imageReturnedIntent);

        		if (uri != null) {
        			this.finalPhotoPath = uri.getPath(); 
        			startBitmapWorkerTask(uri);
        		}
        	}
            
            break; 
        	
        default:
        	valid = false; 
        	
        }  
		
		return valid; 
	}
	
	/**
	 * Sorting by _ID descending puts the most recently inserted image first; its DATA column gives
	 * the file path on disk.
	 */
	private String cameraImageUri() {
	
		String[] largeFileProjection = {
		    MediaStore.Images.ImageColumns._ID,
		    MediaStore.Images.ImageColumns.DATA
		};
		
		String largeFileSort = MediaStore.Images.ImageColumns._ID + " DESC";
		Cursor myCursor = this.activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, largeFileProjection, null, null, largeFileSort);
		String largeImagePath = null; 
		
		try {
			myCursor.moveToFirst();
		    //This will actually give you the file path location of the image.
		    largeImagePath = myCursor.getString(myCursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA));
		    
		}
		finally {
		    myCursor.close();     
		}
		
		return largeImagePath; 
	}

	private void cropIntentReturned(Intent data) {
		if (data != null) {
			Bundle extras = data.getExtras();
			selectedBitmap = extras.getParcelable("data");	

			this.imageView.setImageBitmap(selectedBitmap);
			this.listener.onSelectionComplete(selectedBitmap);
			
		}
	}
	
	/**
	 * Decodes from a file path with EXIF rotation. The override stores the bitmap and notifies the
	 * listener before super puts it in the view; a failed decode still reaches the listener as
	 * null.
	 */
	public void startBitmapWorkerTask(String filePath){
		BitmapWorkerTask task = new BitmapWorkerTask(imageView, filePath, reqImageWidth, reqImageHeight) {
			@Override
			protected void onPostExecute(Bitmap bitmap) {
				selectedBitmap = bitmap; 
				listener.onSelectionComplete(bitmap); 
				super.onPostExecute(bitmap);
			}
		};
		
		task.execute();
	}
	
	/**
	 * Same as the path overload, but it reads through the content resolver and takes rotation from
	 * the MediaStore orientation column.
	 */
	public void startBitmapWorkerTask(Uri filePath){
		BitmapWorkerTask task = new BitmapWorkerTask(imageView, activity.getContentResolver(), filePath, reqImageWidth, reqImageHeight) {
			@Override
			protected void onPostExecute(Bitmap bitmap) {
				selectedBitmap = bitmap; 
				listener.onSelectionComplete(bitmap); 
				super.onPostExecute(bitmap);
			}
		};
		
		task.execute();
	}
	
	/**
	 * The name is "JPEG_", a yyyyMMdd_HHmmss timestamp, "_", a random part from createTempFile and
	 * ".jpg", in the public Pictures directory; the absolute path is stored for the camera result.
	 */
	@SuppressLint("SimpleDateFormat")
	private File createImageFile() throws IOException {
		// Create an image file name
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		String imageFileName = "JPEG_" + timeStamp + "_";
		File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		File image = File.createTempFile(imageFileName,  /* prefix */".jpg", /* suffix */ storageDir /* directory */);
	
		mCurrentPhotoPath = image.getAbsolutePath();
		
		Log.d("OmnioApplication InputImageGetter", "createImageFile: " + mCurrentPhotoPath);
		return image;
	}
	
	/**
	 * Reads the DATA column of the first row for a content Uri; getColumnIndexOrThrow throws if
	 * the provider has no such column, and the cursor is closed either way.
	 */
	public String getPath(Uri uri) 
	{ 
	    String[] projection = { MediaStore.Images.Media.DATA }; 
	    Cursor cursor = this.activity.getContentResolver().query(uri, projection, null, null, null); 
	    try {
	    int column_index = cursor 
	        .getColumnIndexOrThrow(MediaStore.Images.Media.DATA); 
	    cursor.moveToFirst(); 
	    return cursor.getString(column_index); 
	    } finally {
	        cursor.close();
	    }
	}
	
	private Uri getImageUri(String path) {
	    return Uri.fromFile(new File(path));
	}
	
	/**
	 * The media scanner broadcast makes the captured file show up in gallery apps.
	 */
	private void galleryAddCameraPic() {
	    Uri contentUri = getImageUri(this.mCurrentPhotoPath); 
	    Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, contentUri);
	    activity.sendBroadcast(mediaScanIntent);
	}


}
