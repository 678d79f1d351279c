package com.cybemex.common.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;

import com.google.android.maps.MapView;
import com.cybemex.R;
import com.cybemex.common.Configuration;
import com.cybemex.common.entity.BaseEntity;
import com.cybemex.common.entity.BaseImageEntity;
import com.cybemex.common.util.CameraLauncher;
import com.cybemex.common.util.GoogleMapServiceHelper;
import com.cybemex.common.util.ImageHelper;
import com.cybemex.common.util.IntentHelper;
import com.cybemex.common.util.LocationGetter;
import com.cybemex.common.util.Log;
import com.cybemex.common.util.Utils;

import java.io.File;
import java.util.ArrayList;

/**
 * The arguments must hold ARGUMENT_ACTION plus either ARGUMENT_ENTITY or ARGUMENT_URI. The action
 * decides the mode: insert, edit or display.
 */
public abstract class BaseEntityDetailFragment extends BaseFragment implements
		EntityValidateDialogController.EntityValidateDelegate, BaseFragment.FragmentKeyDownHandler,
		LocationGetter.LocationListener, CameraLauncher.CameraLauncherDelegate {

	/**
	 * Key to retrieve {@link Uri} of this entity from parent activity.
	 */
	public static final String ARGUMENT_URI = "argument_uri";

	/**
	 * Key to retrieve {@link BaseEntity} of this entity from parent activity.
	 */
	public static final String ARGUMENT_ENTITY = "argument_entity";

	/**
	 * Key to retrieve the intent action from parent activity.
	 */
	public static final String ARGUMENT_ACTION = "argument_action";

	protected static final int RESULT_CODE_CAMERA = 101;

	protected static final int RESULT_CODE_GALLERY = 102;

	protected static final int RESULT_CODE_CHOOSING_PHOTO = 103;

	public enum Mode {
		display, edit, insert
	}

	/**
	 * {@link Handler} for this Entity editor.
	 */
	protected Handler mHandler;

	/**
	 * Current mode of this fragment.
	 */
	protected Mode mMode;

	/**
	 * The {@link Uri} of this entity.
	 */
	protected Uri mUri;

	protected BaseEntity mEntity;

	/**
	 * This list is not created here. A subclass must set it before a camera or gallery result
	 * arrives, or adding the image throws.
	 */
	protected ArrayList<File> mImageFiles;

	/**
	 * A snapshot taken in updateContent(). It is used to detect edits and to restore mEntity when
	 * saving is cancelled.
	 */
	protected BaseEntity mOriginalEntity;

	protected Vibrator mVibrator;

	protected LocationGetter mLocationGetter;

	protected SharedPreferences mPref;

	protected EntityValidateDialogController mEntityValidateDialogController;

	protected UtilsDialogController mUtilsDialogController;

	/**
	 * Indicator whether there is a inserting action occurring.
	 */
	private boolean mInserting;

	/**
	 * Set by updateContent(). The next onResume then calls forceSetupViews() exactly once.
	 */
	private boolean mNeedForceDrawView;

	protected InputMethodManager mInputMethodManager;

	private MapView mMapView;

	protected Uri mNextUri;

	protected CameraLauncher mCameraLauncher;

	protected Location mLocation;

	public BaseEntityDetailFragment() {
		mHandler = new Handler(Looper.getMainLooper());

		mMode = Mode.display;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// super.onCreate() must come first: it sets mDialogManager, and the dialog controllers
		// below reject a null manager.
		mLocationGetter = new LocationGetter(getActivity(), this);

		mVibrator = (Vibrator) getActivity().getSystemService(Activity.VIBRATOR_SERVICE);
		mPref = PreferenceManager.getDefaultSharedPreferences(getActivity());

		mInputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

		// Save Dialog Controller, used to validating user input before saving.
		mEntityValidateDialogController = new EntityValidateDialogController(mDialogManager, this);

		// Utils Dialog Controller, used by couple of Entities which shared the same set of situations for utilities
		// dialog.
		mUtilsDialogController = new UtilsDialogController(mDialogManager);

		mCameraLauncher = new CameraLauncher(this, RESULT_CODE_CAMERA, this, mUtilsDialogController);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// This runs after onCreate(), so the controllers and LocationGetter already exist when
		// views are set up.
		updateContent();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (mNeedForceDrawView) {
			forceSetupViews();
			mNeedForceDrawView = false;
		}
		toggleMode(mMode);
	}

	public void updateContent(String action, Uri uri) {
		// Any URI whose parsed id is negative is opened as an insert, whatever action was passed.
		getArguments().putString(ARGUMENT_URI, uri.toString());
		getArguments().putString(ARGUMENT_ACTION,
				Utils.parseId(uri) < 0 ? Intent.ACTION_INSERT : action);
		updateContent();
	}

	public void updateContent(String action, BaseEntity entity) {
		getArguments().putSerializable(ARGUMENT_ENTITY, entity);
		getArguments().putString(ARGUMENT_ACTION, action);
		updateContent();
	}

	public void updateContent() {
		if (getArguments() == null) {
			throw new IllegalArgumentException("Fragment Argument cannot be null.");
		}

		// An entity argument wins over a URI; mUri is then null.
		if (!getArguments().containsKey(ARGUMENT_ENTITY)) {
			if (Utils.isEmptyString(getArguments().getString(ARGUMENT_URI))) {
				throw new IllegalArgumentException("Fragment Argument 'Uri' cannot be null.");
			}
			mUri = Uri.parse(getArguments().getString(ARGUMENT_URI));
		} else {
			mUri = null;
		}

		if (Utils.isEmptyString(getArguments().getString(ARGUMENT_ACTION))) {
			throw new IllegalArgumentException("Fragment Argument 'Action' cannot be null.");
		}

		String action = getArguments().getString(ARGUMENT_ACTION);
		// SEND and SEND_MULTIPLE open a new entity the same way INSERT does. Any other action,
		// including VIEW, falls through to display mode.
		if (Intent.ACTION_INSERT.equals(action) || Intent.ACTION_SEND.equals(action)
				|| Intent.ACTION_SEND_MULTIPLE.equals(action)) {
			mEntity = createNewEntity();
			bindDataModel(false);
			mMode = Mode.insert;
		} else if (Intent.ACTION_EDIT.equals(action)) {
			bindDataModel(true);
			mMode = Mode.edit;
		} else {
			bindDataModel(true);
			mMode = Mode.display;
		}

		// bindDataModel() must leave mEntity non-null here, or cloneMe() throws.
		mOriginalEntity = mEntity.cloneMe();

		mNeedForceDrawView = true;
		// Resets the guard against inserting twice. Only a new updateContent() clears it.
		mInserting = false;
		setupViews();
	}

	/**
	 * Validate all user inputs and save any changes to the database. Subclasses could
	 * override this to customize user input validation.
	 *
	 * @return Return the indicator to indicate current changes pass validation or not.
	 */
	protected boolean validateAndSaveEntity() {
		boolean validated = false;
		if (!validateEntity()) {
			// The changes did not pass validation.
			validated = false;
		} else {
			// Change passed validation, try to save it
			checkUpdateAndSaveEntity();
			validated = true;
		}
		return validated;
	}

	protected void postSaveEntity() {
		mLocationGetter.stopUpdatingLocation();

		// Close the screen when inserting, otherwise return to display mode
		if (mMode == Mode.insert) {
			getActivity().finish();
		} else {
			toggleMode(Mode.display);
		}
	}

	/**
	 * Call from {@link BaseEntityDetailFragment#validateAndSaveEntity()} after passed entity validation. To perform
	 * check and update the {@link BaseEntity}.
	 */
	public void checkUpdateAndSaveEntity() {
		if (mMode == Mode.insert) {
			// Repeated back presses during an insert must not save the same entity twice.
			if (!mInserting) {
				mInserting = true;
				updateEntity();
				saveEntity();
			}
		} else {
			updateEntity();
			// Change detection relies on BaseEntity.equals comparing field values against the
			// snapshot.
			boolean changedEntity = !mEntity.equals(mOriginalEntity);

			// Compare my data model with the original one
			if (changedEntity && mEntityValidateDialogController.needSaveConfirm) {
				mEntityValidateDialogController.showDialog(EntityValidateDialogController.DIALOG_SAVE);
			} else if (changedEntity) {
				saveEntity();
			} else {
				postSaveEntity();
			}
		}
	}

	@Override
	public void deleteEntity(Uri uri) {
		if (uri != null) {
			getActivity().getContentResolver().delete(uri, null, null);
		}
	}

	@Override
	public void onSaveConfirmed() {
		saveEntity();
	}

	@Override
	public void onValidateConfirmed() {
		checkUpdateAndSaveEntity();
	}

	@Override
	public void onDiscardToExit() {
		mLocationGetter.stopUpdatingLocation();
		getActivity().finish();
	}

	@Override
	public void onCancelSaving() {
		// A fresh clone, so later edits to mEntity never change the snapshot.
		mEntity = mOriginalEntity.cloneMe();
	}

	@Override
	public void discardChanges() {
		bindDataModel(true);
		setupViews();

		toggleMode(Mode.display);

		mLocationGetter.stopUpdatingLocation();
	}

	/**
	 * Create a {@link MapView} for displaying location, it is required to initiate the map key.
	 */
	protected MapView getMapView() {
		if (mMapView == null) {
			// Debug builds use a different map API key than release builds.
			mMapView = new MapView(getActivity(), getString(Configuration.getInstance().isDebuggable() ? R.string.key_mapAPIKey
					: R.string.key_mapAPIKey_release));
			mMapView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
			mMapView.setClickable(false);
			mMapView.getController().setZoom(GoogleMapServiceHelper.DEFAULT_MAP_ZOOM);
		}
		return mMapView;
	}

	/**
	 * Sub-implementation <b>SHOULD</b> call this method if override it.
	 */
	protected void forceSetupViews() {

	}

	protected abstract void setupViews();

	public void toggleMode() {
		toggleMode(mMode);
	}

	protected abstract void toggleMode(Mode mode);

	protected abstract void bindDataModel(boolean fromStorage);

	/**
	 *
	 * @return Indicator for whether the Entity has passed the validation or not.
	 */
	protected abstract boolean validateEntity();

	protected abstract BaseEntity createNewEntity();

	protected abstract void updateEntity();

	protected abstract void saveEntity();

	protected abstract void onAddImage(File image);

	@Override
	public void onGPSDisabled() {
		// No dialog is shown while the fragment is paused or detached.
		if (!isDetached() && isResumed()) {
			mUtilsDialogController.showDialog(UtilsDialogController.DIALOG_ENABLE_GPS);
		}
	}

	protected void launchCamera() {
		mCameraLauncher.launchCamera(mLocation);
	}

	protected void launchChoosingPhoto() {
		IntentHelper.startActivityWrapper(this, IntentHelper.getChooseImageIntent(),
				RESULT_CODE_CHOOSING_PHOTO);
	}

	protected String getEmailTitle() {
		return null;
	}

	protected String getEmailBody() {
		return null;
	}

	protected ArrayList<Uri> getEmailAttachment() {
		return null;
	}

	public void showKeyboard() {
		mInputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
	}

	public void hideKeyboard() {
		hideKeyboard(null);
	}

	public void hideKeyboard(Window window) {
		// With no window given, the focused view is used. If nothing has focus, the keyboard is
		// left alone.
		View view = window != null ? window.getDecorView() : getActivity().getWindow().getCurrentFocus();
		if (view != null) {
			mInputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case RESULT_CODE_CAMERA: {

				/**
				 * This image is taken from Camera.
				 */
				File target = mCameraLauncher.onCameraReturn();
				// A missing or empty capture file is ignored and no image is added.
				if (!Utils.isEmptyFile(target)) {
					mImageFiles.add(target);
					onAddImage(target);

					Log.d("Captured photo %s is added.", target);
				}

			}
				break;
			case RESULT_CODE_CHOOSING_PHOTO: {

				/**
				 * This image is chosen from Gallery or document. In this case, shrink it if needed and store it to a
				 * new photo file.
				 */
				Uri uri = data.getData();
				Bitmap bitmap = null;
				try {
					bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), uri);
					// A value of -1 means no size limit. Otherwise the limit squared is passed;
					// for example, 1024 gives 1048576.
					if (mCameraLauncher.getSizeLimitActual() != -1) {
						bitmap = ImageHelper.shrinkBitmap(bitmap, mCameraLauncher.getSizeLimitActual()
								* mCameraLauncher.getSizeLimitActual());
					}
				} catch (Exception e) {
					e.printStackTrace();
					// If decoding fails, nothing is stored and no image is added.
					break;
				}

				File target = createDocumentedPhotoFile();
				ImageHelper.storeBitmapToFile(bitmap, target, mCameraLauncher.getQuality());
				mImageFiles.add(target);
				onAddImage(target);

				Log.d("Chosen photo " + data.getDataString() + " is added.");
			}
				break;
			}

		} else if (requestCode == RESULT_CODE_CAMERA) {
			// Let the camera launcher handle the canceled capturing.
			mCameraLauncher.onCameraCancel();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// && binds tighter than ||: (insert with saveOnExit) or edit saves. Display mode
			// returns false, so the key gets default handling.
			if (mMode == Mode.insert && mEntityValidateDialogController.saveOnExit || mMode == Mode.edit) {
				validateAndSaveEntity();
				return true;
			} else if (mMode == Mode.insert) {
				mEntityValidateDialogController.showDialog(EntityValidateDialogController.DIALOG_DISCARD_TO_EXIT);
				return true;
			}
		}
		return false;
	}

	protected View.OnClickListener mPhotoListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(getActivity(), ImageViewerActivity.class);
			BaseImageEntity entity;
			if (mMode != Mode.display) {
				// While editing, the viewer gets a clone carrying the working image list, so
				// mEntity itself is left untouched. mEntity must be a BaseImageEntity.
				entity = (BaseImageEntity) mEntity.cloneMe();
				entity.setImageFiles(mImageFiles); // The current image files are set on a copy of the entity.
			} else {
				entity = (BaseImageEntity) mEntity;
			}
			intent.putExtra(ImageViewerActivity.EXTRA_IMAGE_ENTITY, entity);
			if (v.getTag() != null) {
				// The clicked view's tag, if any, must be a File from the image list.
				intent.putExtra(ImageViewerActivity.EXTRA_IMAGE_INDEX, entity.getImageIndex((File) v.getTag()));
			}
			startActivity(intent);
		}
	};
}
