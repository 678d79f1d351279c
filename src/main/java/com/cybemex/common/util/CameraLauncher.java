/*
 * Starts a camera capture and turns the result into a document photo file that the delegate
 * supplies. In one mode the camera writes to a newly created image URI, which is later copied into
 * the document file. In the other mode it writes straight to the document file. While the camera
 * runs, a FileObserver collects new .jpg files in the DCIM directory as a fallback when the
 * expected file stays empty. launchCamera must come before onCameraReturn or onCameraCancel, which
 * stop the observer and resize, report or delete the captured file.
 */
package com.cybemex.common.util;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.Environment;
import android.os.FileObserver;
import android.support.v4.app.Fragment;
import android.util.Pair;

import com.cybemex.R;
import com.cybemex.common.Configuration;
import com.cybemex.common.activity.UtilsDialogController;

import java.io.File;
import java.util.Vector;

public class CameraLauncher {

	public static final int DEFAULT_CAPTURED_IMAGE_SIZE = 2048;
	public static final int DEFAULT_CAPTURED_QUALITY = 90; 
	
	private Activity mActivity;
	private Fragment mFragment;
	
	private CameraLauncherDelegate mCameraLauncherDelegate;
	private UtilsDialogController mUtilsDialogController;
	private int mResultCode;
	private Uri mPhotoUri;
	private File mPhotoFile;
	private int mSizeLimit;
	private int mQuality = -1;
	private Vector<File> mNewAddedImageFiles = new Vector<File>();
	
	public void setSizeLimit(int sizeLimit) {
		mSizeLimit = sizeLimit;
	}
	
	/**
	 * Zero or a negative limit gives 2048 here, and this value goes to the camera intent and to
	 * resizing.
	 */
	public int getSizeLimit() {
		return mSizeLimit > 0 ? mSizeLimit : DEFAULT_CAPTURED_IMAGE_SIZE;
	}
	
	/**
	 * Unlike getSizeLimit, a negative limit is returned as is, which turns off resizing in
	 * onCameraReturn. Zero still gives 2048.
	 */
	public int getSizeLimitActual() {
		return mSizeLimit != 0 ? mSizeLimit : DEFAULT_CAPTURED_IMAGE_SIZE;
	}
	
	public CameraLauncher(Activity activity, int resultCode,
			CameraLauncherDelegate cameraLauncherDelegate, UtilsDialogController utilsDialogController) {
		mActivity = activity;
		mResultCode = resultCode;
		mCameraLauncherDelegate = cameraLauncherDelegate;
		mUtilsDialogController = utilsDialogController;
	}

	public CameraLauncher(Fragment fragment, int resultCode,
			CameraLauncherDelegate cameraLauncherDelegate, UtilsDialogController utilsDialogController) {
		mFragment = fragment;
		mActivity = fragment.getActivity();
		mResultCode = resultCode;
		mCameraLauncherDelegate = cameraLauncherDelegate;
		mUtilsDialogController = utilsDialogController;
	}
	
	public void setQuality(int quality) {
		mQuality = quality;
	}
	
	/**
	 * The initial -1, or any value of zero or below, gives quality 90.
	 */
	public int getQuality() {
		return mQuality > 0 ? mQuality : DEFAULT_CAPTURED_QUALITY;
	}
	
	public void launchCamera() {
		launchCamera(null);
	}
	
	/**
	 * The observer starts before the camera launches, so files the camera creates in DCIM are
	 * recorded. The fragment variant is used when one was given, so the result goes back to the
	 * fragment.
	 */
	public void launchCamera(Location location) {
		Intent intent;
		if (Configuration.getInstance().shouldPretendSystemCamera()) {
			mPhotoUri = IntentHelper.createImageUri(mActivity.getContentResolver(), location);
			mPhotoFile = ImageHelper.getRealPathFromUri(mActivity.getContentResolver(), mPhotoUri);
			intent = IntentHelper.getCameraIntent(mPhotoUri);
		} else {
			mPhotoFile = mCameraLauncherDelegate.createDocumentedPhotoFile();
			intent = IntentHelper.getCameraIntent(mPhotoFile, getSizeLimit());
		}
		
		mCameraRollObserver.startWatching();
		if (mFragment != null) {
			IntentHelper.startActivityWrapper(mFragment, intent, mResultCode);
		} else {
			IntentHelper.startActivityWrapper(mActivity, intent, mResultCode);
		}
	}
	
	public File onCameraReturn() {		
		// The fallback is used only when exactly one new jpg appeared; zero or several files leave
		// the original file, since the right one can't be chosen.
		mCameraRollObserver.stopWatching();
		// get document photo file
		if (Utils.isEmptyFile(mPhotoFile)) {
			Log.w("Cannot found captured image file, try to load from new added files (size=%s).", mNewAddedImageFiles.size());
			if (mNewAddedImageFiles.size() == 1) {
				mPhotoFile = mNewAddedImageFiles.get(0);
			}
		}
		mNewAddedImageFiles.clear();
		
		File documentPhoto = null;
		if (Utils.isEmptyFile(mPhotoFile)) {
			Log.e("Failed to found photo file captured by camera."); 
			mUtilsDialogController.showAlertDialog(mActivity.getString(R.string.msg_cannotFoundPhoto));
		} else {
			// mPhotoUri is non-null only in the pretend-system-camera mode, where the captured
			// file is then copied into a new document file.
			if (mPhotoUri != null) {
				IntentHelper.updateImageUri(mActivity.getContentResolver(), mPhotoUri, mPhotoFile);
			}
			
			// copy photo file to the document directory
			if (Configuration.getInstance().shouldPretendSystemCamera()) {
				documentPhoto = mCameraLauncherDelegate.createDocumentedPhotoFile();
				Utils.copyFile(mPhotoFile, documentPhoto);
			} else {
				documentPhoto = mPhotoFile;
			}
			
			// if camera cannot resize, we do it
			if (getSizeLimitActual() > 0) {
				// The photo is shrunk only when a dimension exceeds the limit. For example,
				// 4000x3000 against 2048 is decoded to fit within 2048x2048 and written over the
				// document file at getQuality(). A failed decode returns null without notifying
				// the delegate.
				Pair<Integer, Integer> imageSize = ImageHelper.getImageSizeFromFile(documentPhoto);
				if (imageSize.first > getSizeLimit() || imageSize.second > getSizeLimit()) {
					Bitmap photo = ImageHelper.loadBitmap(documentPhoto.getName(), mPhotoFile, getSizeLimit(), getSizeLimit(), ImageHelper.ResizeMode.Fit);
					if (photo == null) {
						Log.e("Failed to read captured photo data.");
						return null;
					}
					
					ImageHelper.storeBitmapToFile(photo, documentPhoto, getQuality());
				}
			}
			
			if (Utils.isEmptyFile(documentPhoto)) {
				Log.e("Failed to save documented photo file %s.", documentPhoto);
				documentPhoto = null;
			} else {
				// mPhotoUri is cleared after the delegate is notified, so a later onCameraCancel
				// won't delete an image that was already delivered.
				mCameraLauncherDelegate.postImageProcessed(documentPhoto, mPhotoUri);
				mPhotoUri = null;
			}
		}
		
		return documentPhoto;
	}
	
	/**
	 * Discards the pending capture: it removes the created image URI, when there is one, and
	 * deletes the target file if it exists.
	 */
	public void onCameraCancel() {
		mCameraRollObserver.stopWatching();
		mNewAddedImageFiles.clear();
		if (mPhotoUri != null) {
			mActivity.getContentResolver().delete(mPhotoUri, null, null);
		}
		
		if (Utils.isExistedFile(mPhotoFile)) {
			mPhotoFile.delete();
		}
	}
	
	/**
	 * Watches only CREATE events directly in the DCIM directory, since FileObserver is not
	 * recursive. Events arrive on the observer's own thread, and the Vector keeps those adds safe
	 * against the clear calls on the caller's thread.
	 */
	private FileObserver mCameraRollObserver = new FileObserver(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getPath(), FileObserver.CREATE) {
		@Override
		public void onEvent(int event, String path) {
			File newAddedFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), path);
			// Only the extension is checked, compared without regard to case, so any new .jpg in
			// DCIM counts as a capture candidate.
			if (Utils.getFileExtName(newAddedFile).equalsIgnoreCase("jpg")) {
				// we think there must be a image file captured by camera
				mNewAddedImageFiles.add(newAddedFile);
				Log.d("Deteted a image file captured by camera", path);
			}
		}
	};
	
	public interface CameraLauncherDelegate {
		File createDocumentedPhotoFile();
		void postImageProcessed(File realImage, Uri imageUri);
	}
}
