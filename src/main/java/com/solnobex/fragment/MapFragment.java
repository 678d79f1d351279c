/*
 * Shows feed entries as flags on a shared map view and keeps the map position in step with the
 * feed loaders. onActivityCreated restores the arguments from the loader for the chosen index,
 * centres the map, adds the flag overlay and then either locates the device or starts loading
 * through loadFeeds. onLoadFinished turns LogEntry results into FlagOverlayItem objects on that
 * overlay. The fragment's arguments bundle is the shared state: the click handlers, the find-me
 * worker and the loader callbacks all read and write it. updateArgumentsToLoader stores zoom and
 * centre in the current loader so they survive stack changes.
 */
package com.solnobex.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.solnobex.R;
import com.solnobex.activity.ControllerArguments;
import com.solnobex.activity.FragmentController;
import com.solnobex.activity.ManagedFragment;
import com.solnobex.services.FeedLoader;
import com.solnobex.view.FlagMapOverlay;
import com.solnobex.view.FlagOverlayItem;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.makeramen.segmented.SegmentedRadioGroup;
import com.cybemex.common.activity.UtilsDialogController;
import com.cybemex.common.sync.APIRequestManager;
import com.cybemex.common.util.GoogleMapServiceHelper;
import com.cybemex.common.util.Log;
import com.cybemex.common.util.Utils;
import com.cybemex.common.util.ViewHelper;
import com.welrinia.gpslog.entity.LogEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * The lint check is suppressed because the only constructor takes a FragmentController instead of
 * having no arguments.
 */
@SuppressLint("ValidFragment")
public class MapFragment extends BaseSolnobexFragment implements
		LoaderManager.LoaderCallbacks<List<LogEntry>>, ManagedFragment {

	/**
	 * Stack tag passed to APIRequestManager.cancelByStackTag in onPause, so requests filed under
	 * it are cancelled when the fragment pauses.
	 */
	public static final String VIEW_STACK_MAP = "view_stack_map";

	private FlagMapOverlay mFlagMapOverlay;
	/**
	 * Null until the first findMe call; each later call replaces it, and onDestroyView disables
	 * it.
	 */
	private MyLocationOverlay mCurrentLocationOverlay;
	private ProgressBar mFindMeProgressBar, mLoadMoreProgressBar;
	private LocationManager mLocationManager;
	private UtilsDialogController mUtilsDialogController;
	/**
	 * Bound to the main looper so FindMeWorker, which runOnFirstFix may run off the UI thread, can
	 * post view changes back to it.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * Worker belonging to the current location overlay; findMe marks it cancelled when it replaces
	 * that overlay.
	 */
	private FindMeWorker mFindMeWorker;
	private ImageButton mLoadMoreButton, mFindMeButton;
	private LinearLayout mButtonContainer;
	/**
	 * Set in onCreateOptionsMenu; onPrepareOptionsMenu depends on it already being set.
	 */
	private SegmentedRadioGroup mFeedControl;

	public MapFragment(FragmentController fragmentController) {
		super(fragmentController);

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Used in onActivityCreated to check whether any location provider is enabled.
		mLocationManager = (LocationManager) getActivity().getSystemService(
				Context.LOCATION_SERVICE);
		mUtilsDialogController = new UtilsDialogController(this.mDialogManager);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		// Added before the map view, so onActivityCreated brings it to the front to keep the
		// buttons above the map.
		mButtonContainer = new LinearLayout(this.getActivity());
		mContainer.addView(mButtonContainer);

		// One square LayoutParams of map_button_size is shared by all four views; the 7-pixel
		// margins are raw pixels, not density-scaled.
		LinearLayout.LayoutParams layoutparams = new LinearLayout.LayoutParams(
				getResources().getDimensionPixelSize(R.dimen.map_button_size),
				getResources().getDimensionPixelSize(R.dimen.map_button_size));
		layoutparams.topMargin = 7;
		layoutparams.bottomMargin = 7;
		layoutparams.leftMargin = 7;

		// add find me
		mFindMeButton = new ImageButton(getActivity());
		mFindMeButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
		mFindMeButton.setImageResource(R.drawable.icon_find_me);
		mFindMeButton.setBackgroundResource(R.drawable.map_button);
		mFindMeButton.setOnClickListener(mClickListener);
		mButtonContainer.addView(mFindMeButton, layoutparams);
		// Hidden spinner beside the find-me button; the click handler and FindMeWorker swap the
		// two views so only one shows at a time.
		mFindMeProgressBar = new ProgressBar(this.getActivity());
		mFindMeProgressBar.setVisibility(View.GONE);
		mFindMeProgressBar.setBackgroundResource(R.drawable.map_button);
		mButtonContainer.addView(mFindMeProgressBar, layoutparams);

		mLoadMoreButton = new ImageButton(getActivity());
		mLoadMoreButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
		mLoadMoreButton.setImageResource(R.drawable.icon_load_more);
		mLoadMoreButton.setBackgroundResource(R.drawable.map_button);
		mLoadMoreButton.setOnClickListener(mClickListener);
		mButtonContainer.addView(mLoadMoreButton, layoutparams);
		// loadFeeds shows this spinner and hides the button; onLoadFinished swaps them back after
		// a plain load.
		mLoadMoreProgressBar = new ProgressBar(this.getActivity());
		mLoadMoreProgressBar.setVisibility(View.GONE);
		mLoadMoreProgressBar.setBackgroundResource(R.drawable.map_button);
		mButtonContainer.addView(mLoadMoreProgressBar, layoutparams);

		return mContainer;

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		this.setHasOptionsMenu(true);

		// Runs first so the bundle holds the loader's saved state before the refresh and position
		// checks below read it.
		loadArgumentsFromLoader();

		// A refreshing near feed starts at the -1 sentinel coordinates, so onLoadFinished drops
		// its results until FindMeWorker writes a real fix.
		if (ControllerArguments.getLoaderIndex(this.getArguments()) == FeedLoader.LOADER_NEAR
				&& ControllerArguments.getRefresh(this.getArguments())) {
			ControllerArguments.setLatitude(this.getArguments(), -1d);
			ControllerArguments.setLongitude(this.getArguments(), -1d);
		}

		// The map view belongs to the controller and is shared, so overlays left by other users
		// are cleared; onDestroyView removes the view again.
		mContainer.addView(this.getMapView());
		mButtonContainer.bringToFront();

		getMapView().setClickable(true);
		getMapView().getOverlays().clear();

		loadMapControllerArguments();

		// With no enabled provider only a dialog is shown and nothing loads; on a first creation
		// mFlagMapOverlay stays null, so onLoadFinished ignores results.
		if (Utils.isEmptyCollection(this.mLocationManager.getProviders(true))) {
			mUtilsDialogController
					.showDialog("dialog_enable_gps");
		} else {
			// Reused across view recreations so the overlay keeps its items.
			if (mFlagMapOverlay == null)
				mFlagMapOverlay = new FlagMapOverlay(getMapView(),
						getResources()
								.getDrawable(R.drawable.flag_default),
						this.getFragmentController());

			getMapView().getOverlays().add(mFlagMapOverlay);

			// A refreshing near feed needs a location first; FindMeWorker then calls loadFeeds
			// itself.
			if (ControllerArguments.getLoaderIndex(this.getArguments()) == FeedLoader.LOADER_NEAR
					&& ControllerArguments.getRefresh(this.getArguments()))
				findMe();
			else
				this.loadFeeds(this.getArguments());
		}
	}

	@Override
	public void onDestroyView() {
		// Stops location updates and detaches the shared map view so another fragment can add it.
		super.onDestroyView();
		if (mFlagMapOverlay != null)
			mFlagMapOverlay.resetBubble();
		if (mCurrentLocationOverlay != null)
			mCurrentLocationOverlay.disableMyLocation();
		getMapView().getOverlays().clear();
		mContainer.removeView(getMapView());
	}

	@Override
	public void onPause() {
		super.onPause();
		APIRequestManager
				.cancelByStackTag(MapFragment.VIEW_STACK_MAP);
	}

	@Override
	public void onFragmentStackChanged() {
		// Saves the current map zoom and centre into the active loader whenever the fragment stack
		// changes.
		this.updateArgumentsToLoader();
	}

	@Override
	public boolean needLogin() {
		return false;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		
		// The segmented feed control is used as the item's action view; its three buttons share
		// mClickListener.
		MenuItem item = menu.add(Menu.NONE, R.id.segment_feeds, Menu.NONE,null);
		View view = this.getActivity().getLayoutInflater().inflate(R.layout.segement, null);
		mFeedControl = (SegmentedRadioGroup) view.findViewById(R.id.radio_feed);
		
		mFeedControl
				.findViewById(R.id.btn_global_feed)
				.setOnClickListener(mClickListener);
		mFeedControl
				.findViewById(R.id.btn_cohort_feed)
				.setOnClickListener(mClickListener);
		mFeedControl.findViewById(R.id.btn_you_feed)
				.setOnClickListener(mClickListener);
		
		item.setActionView(view);
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		menu.add(Menu.NONE, R.id.menu_feedView_list, Menu.NONE, R.string.label_feedView_list)
				.setIcon(R.drawable.ic_menu_list)
				.setShowAsAction(
						MenuItem.SHOW_AS_ACTION_WITH_TEXT
								| MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

		
		menu.add(Menu.NONE, R.id.menu_feedView_map, Menu.NONE, R.string.label_feedView_map)
				.setIcon(R.drawable.ic_menu_map)
				.setShowAsAction(
						MenuItem.SHOW_AS_ACTION_WITH_TEXT
								| MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		
		// Hidden for the near feed; the switch checks the button matching the current loader, and
		// any other index leaves the check as it was.
		menu.findItem(R.id.segment_feeds).setVisible(
				ControllerArguments.getLoaderIndex(this.getArguments()) != FeedLoader.LOADER_NEAR);
		
		switch (ControllerArguments.getLoaderIndex(this.getArguments())) {

		case FeedLoader.LOADER_GLOBAL_FRESH:
			mFeedControl.check(R.id.btn_global_feed);
			break;
		case FeedLoader.LOADER_COHORT:
			mFeedControl.check(R.id.btn_cohort_feed);
			break;
		case FeedLoader.LOADER_YOU:
			mFeedControl.check(R.id.btn_you_feed);
			break;
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean processed = true;

		// The list item navigates with the same arguments; the map and gallery items are consumed
		// without action, and everything else goes to the superclass.
		if (item.getItemId() == R.id.menu_feedView_list) {
			this.getFragmentController().navigateTo("tag_feed",
					this.getArguments(), false);
		} else if (item.getItemId() != R.id.menu_feedView_map
				&& item.getItemId() != R.id.menu_feedView_gallery) {
			processed = super.onOptionsItemSelected(item);
		}

		return processed;
	}

	private MapView getMapView() {
		return this.getFragmentController().getMapView();
	}

	private View.OnClickListener mClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			if (v.getId() == R.id.btn_login) {

				MapFragment.this.getFragmentController().navigateTo(
						"tag_login", null, true);

			} else if (v.getId() == R.id.btn_global_feed
					|| v.getId() == R.id.btn_cohort_feed
					|| v.getId() == R.id.btn_you_feed) {

				// The map position is saved into the old loader before switching. The new bundle
				// holds only a loader index, which loadFeeds merges into the fragment's arguments,
				// so other keys keep their values.
				updateArgumentsToLoader();

				if (mFlagMapOverlay != null)
					mFlagMapOverlay.resetBubble();
				Bundle args = new Bundle();

				if (v.getId() == R.id.btn_global_feed) {
					ControllerArguments.setLoaderIndex(args, FeedLoader.LOADER_GLOBAL_FRESH);

				} else if (v.getId() == R.id.btn_cohort_feed) {
					ControllerArguments.setLoaderIndex(args, FeedLoader.LOADER_COHORT);
				} else if (v.getId() == R.id.btn_you_feed) {
					ControllerArguments.setLoaderIndex(args, FeedLoader.LOADER_YOU);
				}

				MapFragment.this.loadFeeds(args);
				
			} else if (v == mFindMeButton) {

				// The spinner shows until FindMeWorker swaps the views back, whatever the fix
				// result.
				mFindMeProgressBar.setVisibility(View.VISIBLE);
				mFindMeButton.setVisibility(View.GONE);

				findMe();
			} else if (v == mLoadMoreButton) {

				// The load-more flag goes into the fragment's own bundle, and loadFeeds gets that
				// same bundle, so its merge step is skipped.
				updateArgumentsToLoader();
				ControllerArguments.setLoadMore(MapFragment.this.getArguments(), true);
				MapFragment.this.loadFeeds(getArguments());
				
			}

		}
	};

	/**
	 * Queued once per findMe call through runOnFirstFix; it recentres the map on the fix and, for
	 * a refreshing feed, stores the coordinates and reloads.
	 */
	private class FindMeWorker implements Runnable {

		/**
		 * Checked only at the start of run, so a run already past the check completes.
		 */
		private boolean isCancelled;

		@Override
		public void run() {
			if (isCancelled == false) {

				mHandler.post(new Runnable() {

					@Override
					public void run() {
						mFindMeProgressBar.setVisibility(View.GONE);
						mFindMeButton.setVisibility(View.VISIBLE);
					}
				});

				GeoPoint myLocation = mCurrentLocationOverlay.getMyLocation();
				Log.d("Found my location :: %s", myLocation);

				if (myLocation == null) {
					ViewHelper.showToast(MapFragment.this.getActivity(),
							R.string.msg_getLocationFaield);
				} else {

					// Map controller errors are caught, logged and reported with the same toast as
					// a missing fix.
					try {
						getMapView().getController().setZoom(
								GoogleMapServiceHelper.DEFAULT_MAP_ZOOM);
						getMapView().getController().animateTo(myLocation);
						getMapView().postInvalidate();
					} catch (Exception e) {
						Log.w("Dropped findme thread throws exception.", e);
						ViewHelper.showToast(MapFragment.this.getActivity(),
								R.string.msg_getLocationFaield);
					}

					// Coordinates are written only when refresh is set. The reload is posted to
					// the main thread, and the index is checked again there because a feed button
					// may have changed it since the fix.
					if (ControllerArguments.getRefresh(getArguments())) {

						ControllerArguments.setLatitude(getArguments(),
								GoogleMapServiceHelper
										.getLatitude(myLocation));
						ControllerArguments.setLongitude(getArguments(),
								GoogleMapServiceHelper
										.getLongitude(myLocation));

						mHandler.post(new Runnable() {

							@Override
							public void run() {
								if (ControllerArguments.getLoaderIndex(getArguments()) == FeedLoader.LOADER_NEAR) {
									ControllerArguments.setRefresh(getArguments(), true);
									loadFeeds(getArguments());
								}
							}
						});

					}

				}

			} // end cancelled

		}

	}

	/**
	 * Before a new overlay is added and enabled with a fresh worker, any previous overlay is
	 * disabled, its worker marked cancelled and the overlay removed. mFindMeWorker is set together
	 * with mCurrentLocationOverlay, so it is non-null whenever the overlay is.
	 */
	private void findMe() {

		if (mCurrentLocationOverlay != null) {
			mCurrentLocationOverlay.disableMyLocation();
			mFindMeWorker.isCancelled = true;
			getMapView().getOverlays().remove(mCurrentLocationOverlay);
		}

		mCurrentLocationOverlay = new MyLocationOverlay(getActivity(),
				getMapView());
		getMapView().getOverlays().add(mCurrentLocationOverlay);
		mCurrentLocationOverlay.enableMyLocation();

		mFindMeWorker = new FindMeWorker();
		mCurrentLocationOverlay.runOnFirstFix(mFindMeWorker);

	}

	/**
	 * Centre values are integer microdegrees (E6): for example, 48.5 degrees is stored as
	 * 48500000.
	 */
	private void loadMapControllerArguments() {

		getMapView().getController().setZoom(
				ControllerArguments.getMapZoomLevel(this.getArguments()));
		getMapView().getController().animateTo(
				new GeoPoint(ControllerArguments
						.getMapCenterLatitudeE6(this.getArguments()),
						ControllerArguments
								.getMapCenterLongitudeE6(this.getArguments())));

	}

	/**
	 * A set reset flag is consumed and the bundle kept as it is. Otherwise the whole bundle is
	 * replaced by the arguments of the loader for the current index, or cleared down to just that
	 * index when no loader exists yet.
	 */
	private void loadArgumentsFromLoader() {

		if (ControllerArguments.getReset(this.getArguments())) {

			ControllerArguments.setReset(this.getArguments(), false);

		} else {

			int loaderIndex = ControllerArguments
					.getLoaderIndex(this.getArguments());
			@SuppressWarnings("unchecked")
			Loader<List<LogEntry>> existingLoader = this
					.getLoaderManager().getLoader(
							loaderIndex);

			if (existingLoader == null) {

				this.getArguments().clear();
				ControllerArguments.setLoaderIndex(this.getArguments(),
						loaderIndex);

			} else {

				FeedLoader loader = (FeedLoader) existingLoader;
				this.getArguments().clear();
				this.getArguments().putAll(loader.getArguments());

			}
		}

	}

	/**
	 * The loader gets a fresh bundle holding only zoom and centre, which replaces its earlier
	 * arguments; without a loader nothing happens.
	 */
	private void updateArgumentsToLoader() {

		int loaderIndex = ControllerArguments
				.getLoaderIndex(this.getArguments());
		@SuppressWarnings("unchecked")
		Loader<List<LogEntry>> existingLoader = getLoaderManager()
				.getLoader(loaderIndex);

		if (existingLoader != null) {
			FeedLoader loader = (FeedLoader) existingLoader;
			Bundle args = new Bundle();
			ControllerArguments.setMapZoomLevel(args, this.getMapView()
					.getZoomLevel());
			ControllerArguments.setMapCenterLatitudeE6(args, this.getMapView()
					.getMapCenter().getLatitudeE6());
			ControllerArguments.setMapCenterLongitudeE6(args, this.getMapView()
					.getMapCenter().getLongitudeE6());
			loader.setArguments(args);
		}

	}

	/**
	 * Merges arg into the fragment's arguments, shows the load spinner, and either creates the
	 * loader through onCreateLoader or restarts the existing one.
	 */
	public void loadFeeds(Bundle arg) {

		// Identity comparison: the merge is skipped when the caller passes the fragment's own
		// bundle.
		if (this.getArguments() != arg)
			this.getArguments().putAll(arg);

		// The index comes from arg, so arg must carry a loader index.
		int loaderIndex = ControllerArguments.getLoaderIndex(arg);

		this.mLoadMoreProgressBar.setVisibility(View.VISIBLE);
		this.mLoadMoreButton.setVisibility(View.GONE);

		@SuppressWarnings("unchecked")
		Loader<List<LogEntry>> loader = this.getLoaderManager().getLoader(loaderIndex);

		if (loader == null) {
			this.getLoaderManager().initLoader(loaderIndex, arg, this);
		} else {

			// An existing loader is given the new arguments and restarted instead of being
			// recreated. The arguments go in first: initLoader hands the held feed to
			// onLoadFinished at once, which copies the loader's arguments back.
			FeedLoader feedLoader = (FeedLoader) loader;
			feedLoader.setArguments(arg);
			loader = this.getLoaderManager().initLoader(loaderIndex, arg,
					this);
			feedLoader.startLoading();

		}

	}

	@Override
	public Loader<List<LogEntry>> onCreateLoader(int idx, Bundle arg) {

		// The loader id is the feed index, which onLoadFinished compares with the current index.
		return new FeedLoader(this.getActivity(), idx, arg);
	}

	@Override
	public void onLoadFinished(Loader<List<LogEntry>> loader, List<LogEntry> feedEntries) {

		// Results are dropped when they come from a loader other than the current one, or when no
		// flag overlay was made (no location provider). Loader 5 also needs a username, and
		// loader 6 needs a latitude other than the -1 sentinel.
		if (    mFlagMapOverlay != null &&
				loader.getId() == ControllerArguments
						.getLoaderIndex(this.getArguments()) && !this.isDetached()
				&& (ControllerArguments
						.getLoaderIndex(this.getArguments()) != FeedLoader.LOADER_USER ||
							!Utils.isEmptyString(ControllerArguments
										.getUsername(this.getArguments())))
					&& (ControllerArguments
									.getLoaderIndex(this.getArguments()) != FeedLoader.LOADER_NEAR || 
										Double.compare(ControllerArguments.getLatitude(this.getArguments()), -1d) != 0)			
				) {

			FeedLoader feedLoader = (FeedLoader) loader;
			GeoPoint point = null;
			FlagOverlayItem item = null;
			ArrayList<FlagOverlayItem> items = new ArrayList<FlagOverlayItem>(
					feedEntries.size());

			// Pulls the loader's arguments back into the bundle before the zoom and flag checks
			// below read them.
			this.loadArgumentsFromLoader();

			for (LogEntry entry : feedEntries) {

				// Entry coordinates in degrees are converted to E6 integers for GeoPoint.
				point = new GeoPoint(
						GoogleMapServiceHelper.getCoordinateE6(entry.latitude),
						GoogleMapServiceHelper
								.getCoordinateE6(entry.longitude));
				item = new FlagOverlayItem(this.getActivity(), mHandler, point,
						entry, this);
				items.add(item);
			}

			// A negative saved zoom means no stored view, so setItems is asked to fit the map to
			// the new items; otherwise the stored position is reapplied, but only while the
			// load-more button is visible.
			final boolean setLatestViewRegion = ControllerArguments
							.getMapZoomLevel(this.getArguments()) < 0;

			mFlagMapOverlay.setItems(items, 
					setLatestViewRegion);

			getMapView().postInvalidate();

			if (!setLatestViewRegion && this.mLoadMoreButton.getVisibility() == View.VISIBLE) {
				loadMapControllerArguments();
			}
			
			// show the load more button again once a plain load has finished
			if (!ControllerArguments.getRefresh(getArguments())
					&& !ControllerArguments.getLoadMore(getArguments())) {
				mLoadMoreProgressBar.setVisibility(View.GONE);
				mLoadMoreButton.setVisibility(View.VISIBLE);
			}

			// Reading the message clears it, so each loader error is shown once.
			String msg = feedLoader.getErrorMsgAndClear();
			if (Utils.isEmptyString(msg) == false) {
				mUtilsDialogController.showAlertDialog(msg);
			}
		}

	}

	/**
	 * Nothing is released here; the overlay keeps the items it already holds.
	 */
	@Override
	public void onLoaderReset(Loader<List<LogEntry>> loader) {
	}

	/**
	 * Replaces the flag overlay with a new one holding the same items, without refitting the view;
	 * mFlagMapOverlay must already exist.
	 */
	public void reloadFlagOverlay() {

		getMapView().getOverlays().remove(mFlagMapOverlay);
		getMapView().postInvalidate();

		ArrayList<FlagOverlayItem> items = mFlagMapOverlay
				.getItems();
		mFlagMapOverlay = new FlagMapOverlay(getMapView(), getResources()
				.getDrawable(R.drawable.flag_default),
				this.getFragmentController());
		getMapView().getOverlays().add(mFlagMapOverlay);
		mFlagMapOverlay.setItems(items, false);

		getMapView().postInvalidate();
	}



}
