/*
 * Hosts every screen as one cached fragment per tag inside the tab content area and keeps its own
 * level stack beside the support fragment back stack. navigateTo either clears history and shows
 * the target at level 0, as tab changes do, or pushes it one level higher, saving a copy of each
 * level's arguments in mArgumentStack. goBack, onBackPressed and onTabClick unwind levels and copy
 * those saved arguments back, because a reused fragment instance has its arguments overwritten by
 * later navigations to the same tag. A screen that reports needLogin gets the login screen pushed
 * above it as an extra level. Tabs carry no content of their own: a tab change calls navigateTo,
 * and returning to level 0 re-highlights the tab that matches the root fragment.
 */
package com.solnobex.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TabWidget;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Window;
import com.crashlytics.android.Crashlytics;
import com.solnobex.Configuration;
import com.solnobex.R;
import com.solnobex.fragment.AdvanceFragment;
import com.solnobex.fragment.FeaturedFragment;
import com.solnobex.fragment.FeedListFragment;
import com.solnobex.fragment.LoginFragment;
import com.solnobex.fragment.MapFragment;
import com.solnobex.fragment.ProfileFragment;
import com.solnobex.fragment.SpikeFragment;
import com.solnobex.fragment.StartFragment;
import com.solnobex.fragment.TripFormFragment;
import com.solnobex.fragment.TripListFragment;
import com.solnobex.fragment.WebViewFragment;
import com.solnobex.services.FeedLoader;
import com.solnobex.view.PrivacyNotificationDialogController;
import com.google.android.maps.MapView;
import com.cybemex.common.activity.BaseFragment;
import com.cybemex.common.activity.DialogController;
import com.cybemex.common.activity.DialogManager;
import com.cybemex.common.util.ApkUpdater;
import com.cybemex.common.util.GoogleMapServiceHelper;
import com.cybemex.common.util.Log;
import com.cybemex.common.util.UDeliveryException;
import com.cybemex.common.util.ViewHelper;
import com.cybemex.common.view.TabHostExt;

import java.util.HashMap;

/**
 * MainActivity
 */
public class MainActivity extends SherlockFragmentActivity
        implements DialogManager.DialogManagerAdapter, FragmentController, TabHostExt.OnTabClickListener {
    /**
     * Name of the back-stack entry made when leaving level 0; popping it inclusively removes every
     * history entry in one call.
     */
    public static final String BACK_STACK_HOME   = "back_stack_home";

    /**
     * Tag of the dialog shown when external storage is not mounted.
     */
    private static final String    DIALOG_NO_SDCARD = "dialog_no_sdcard";

    private ExitConfirmationController   mExitConfirmationController;
    private PrivacyNotificationDialogController   mWelcomeDialogController;

    private Configuration                mConf;
    private SharedPreferences            mPref;
    private DialogManager                mDialogManager;
    private FeaturedFragment             mFeaturedFragment;
    private TabManager                   mTabManager;
    private MapView                      mMapView;
    /**
     * Fragment shown at each level, with key 0 the root of the current tab; keys above
     * mCurrentBackStackIndex may hold leftovers until a later append overwrites them.
     */
    private SparseArray<Fragment>        mFragmentStack     = new SparseArray<Fragment>();
    /**
     * Copy of each level's arguments, retaken whenever another level is pushed over that level and
     * copied back into its fragment when it is shown again.
     */
    private SparseArray<Bundle>          mArgumentStack     = new SparseArray<Bundle>();
    /**
     * One fragment per tag for the activity's life, filled lazily by getFragment.
     */
    private HashMap<String, Fragment>    mManagedFragments  = new HashMap<String, Fragment>();
    /**
     * Current level, kept equal to the number of back-stack entries this class has pushed: each
     * push adds one entry and each decrement is paired with one pop, so popping this many times
     * reaches the root.
     */
    private int                          mCurrentBackStackIndex;
    /**
     * True only while the last navigateTo has pushed the login screen above its target; each
     * navigateTo clears it first.
     */
    private boolean                      mNeedLogin;

    private TabHostExt              mTabHost;
    private TabWidget               mTabWidget;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Passing null instead of the saved state keeps the fragment manager from restoring
        // earlier fragments, so what is on screen starts in step with the empty stacks above.
        super.onCreate(null);
        Crashlytics.start(this);
        mConf                     = Configuration.getInstance();
        mPref                     = PreferenceManager.getDefaultSharedPreferences(getActivity());
        mDialogManager            = new DialogManager(this);
        mExitConfirmationController = new ExitConfirmationController(mDialogManager);
        mWelcomeDialogController  = new PrivacyNotificationDialogController(mDialogManager);

        ApkUpdater.checkUpdate(this, false, getDialogManager());

        // Window features must be requested before setContentView, so this order is required.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.main);

        mTabHost   = (TabHostExt) findViewById(android.R.id.tabhost);
        mTabWidget = (TabWidget) findViewById(android.R.id.tabs);
        mTabWidget.setBackgroundDrawable(getResources().getDrawable(R.drawable.tab_unselected));
        mTabHost.setup();
        // Taps on the tab that is already selected reach onTabClick, which unwinds to the root.
        mTabHost.setOnTabClickListener(this);

        mTabManager = new TabManager(mTabHost, android.R.id.tabcontent);
        // The order of these calls fixes the tab positions 0 to 4 that setCurrentTab(2) below and
        // updateSelectedTab rely on: feed, featured, start, near-by map, profile.
        mTabManager.addTab(mTabHost.newTabSpec(TAG_FEED), R.string.label_feed, R.drawable.tab_spikes);
        mTabManager.addTab(mTabHost.newTabSpec(TAG_FEATURED_SPIKE), R.string.label_featured, R.drawable.tab_trip);
        mTabManager.addTab(mTabHost.newTabSpec(TAG_START), R.string.label_newSpike, R.drawable.tab_spikes);
        mTabManager.addTab(mTabHost.newTabSpec(TAG_MAP), R.string.label_nearBy, R.drawable.tab_location);
        mTabManager.addTab(mTabHost.newTabSpec(TAG_PROFILE), R.string.label_profile, R.drawable.tab_user);

        findViewById(R.id.btn_tabCenter).setOnClickListener(mClickListener);

        ActionBar ab = getSupportActionBar();
        ab.setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bar));
        ab.setDisplayShowHomeEnabled(false);
        ab.setDisplayShowTitleEnabled(false);

        // Changing the current tab fires TabManager.onTabChanged, so this opens the start screen
        // as level 0.
        mTabHost.setCurrentTab(2);

        // A missing preference counts as approved, so the notice only shows once the flag has been
        // stored as false.
        if (!mPref.getBoolean("pref_privacy_approved", true)) {
            mWelcomeDialogController.showDialog("dialog_privacy_notification");
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Shared from another app: a new spike holding what was sent, opened as the centre button
        // opens one. Started by now, the spike screen knows its mode and so whether it needs login.
        String action = getIntent().getAction();
        if (Intent.ACTION_SEND.equals(action) || Intent.ACTION_SEND_MULTIPLE.equals(action)) {
            // With no extras a fresh Bundle is used; otherwise the intent's extras Bundle itself
            // gets the uri and action keys added.
            openNewSpike(getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle(), action);
        }
    }

    /** Opens the spike screen on a new entry, for the given action, above the current screen. */
    private void openNewSpike(Bundle argument, String action) {
        // The caller's Bundle is filled in place, and navigateTo then merges it into the shared
        // spike fragment's arguments.
        argument.putString("argument_uri", mConf.getLogEntryUri().toString());
        argument.putString("argument_action", action);
        navigateTo(TAG_SPIKE, argument, true, FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ApkUpdater.setDialogManager(getDialogManager());
        // Checked on every resume, so coming back with storage unmounted shows the dialog again;
        // its yes button finishes the activity.
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            mExitConfirmationController.showDialog(DIALOG_NO_SDCARD);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The spinner is hidden on each start; screens turn it on through
        // startIndeterminateProgressBar.
        setSupportProgressBarIndeterminateVisibility(false);
    }

    @Override
    public void startIndeterminateProgressBar() {
        setSupportProgressBarIndeterminateVisibility(true);
    }

    @Override
    public void stopIndeterminateProgressBar() {
        setSupportProgressBarIndeterminateVisibility(false);
    }

    @Override
    public MapView getMapView() {
        // Built once on first request and then shared by every caller; the API key depends on the
        // debuggable flag, and the default zoom is set only at creation.
        if (mMapView == null) {
            mMapView = new MapView(this, mConf.isDebuggable() ? getString(R.string.key_mapAPIKey) : getString(R.string.key_mapAPIKey_release));
            mMapView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                                                                ViewGroup.LayoutParams.FILL_PARENT));
            mMapView.getController().setZoom(GoogleMapServiceHelper.DEFAULT_MAP_ZOOM);
        }
        return mMapView;
    }

    @Override
    public Fragment getFragment(String tag) {
        // Fragments are cached per tag, so arguments merged into one by an earlier navigation stay
        // in its Bundle until replaced. An unknown tag throws UDeliveryException.
        Fragment fragment = mManagedFragments.get(tag);
        if (fragment == null) {
            if (TAG_FEED.equals(tag)) {
                mManagedFragments.put(tag, new FeedListFragment(this));
            } else if (TAG_MAP.equals(tag)) {
                mManagedFragments.put(tag, new MapFragment(this));
            } else if (TAG_LOGIN.equals(tag)) {
                mManagedFragments.put(tag, new LoginFragment(this));
            } else if (TAG_PROFILE.equals(tag)) {
                mManagedFragments.put(tag, new ProfileFragment(this));
            } else if (TAG_SPIKE.equals(tag)) {
                mManagedFragments.put(tag, new SpikeFragment(this));
            } else if (TAG_START.equals(tag)) {
                mManagedFragments.put(tag, new StartFragment(this));
            } else if (TAG_TRIP_LIST.equals(tag)) {
                mManagedFragments.put(tag, new TripListFragment(this));
            } else if (TAG_FEATURED_SPIKE.equals(tag)) {
                mManagedFragments.put(tag, new FeaturedFragment(this));
            } else if (TAG_TRIP_FORM.equals(tag)) {
                mManagedFragments.put(tag, new TripFormFragment(this));
            } else if (TAG_WEB_VIEW.equals(tag)){
                mManagedFragments.put(tag, new WebViewFragment(this));
            } else if (TAG_ADVANCE.equals(tag)){
                mManagedFragments.put(tag, new AdvanceFragment(this));
            } else {
                throw new UDeliveryException("Unknown fragment tag '" + tag + "'is request.");
            }

            fragment = mManagedFragments.get(tag);
        }

        return fragment;
    }

    @Override
    public void navigateTo(String tag, Bundle arguments, boolean addToHistory) {
        // The short form always uses the fade transition.
        navigateTo(tag, arguments, addToHistory, FragmentTransaction.TRANSIT_FRAGMENT_FADE);
    }

    @Override
    public void navigateTo(String tag, Bundle arguments, boolean addToHistory, int transition) {
        // Every navigation shows the tab bar again, undoing any hide by the screen being left.
        showTabBar(true);

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.setTransition(transition);
        ft.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out,
                               android.R.anim.fade_in, android.R.anim.fade_out);

        // The screen being left is told before anything changes, in both the history case and the
        // reset case.
        Fragment current = mFragmentStack.get(mCurrentBackStackIndex);
        if (current instanceof ManagedFragment) {
            ManagedFragment managedFragment = (ManagedFragment) current;
            managedFragment.onFragmentStackChanged();
        }

        // Example: from a tab root at level 0, a push tags its entry BACK_STACK_HOME, stores the
        // root's arguments at key 0 and moves to level 1; a second push adds an untagged entry and
        // moves to level 2. With addToHistory true the current level must hold a fragment, since
        // its arguments are copied here.
        if (addToHistory) {
            ft.addToBackStack(mCurrentBackStackIndex == 0? BACK_STACK_HOME : null);
            mArgumentStack.append(mCurrentBackStackIndex, (Bundle) current.getArguments().clone());
            mCurrentBackStackIndex++;
        } else {
            // Pops back to the state before the first push, then treats the old root as the screen
            // to detach and restarts both stacks from level 0.
            getSupportFragmentManager().popBackStackImmediate(BACK_STACK_HOME, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            current = mFragmentStack.get(mCurrentBackStackIndex = 0);
            mFragmentStack.clear();
            mArgumentStack.clear();
        }

        // Arguments are merged into the fragment's existing Bundle, so keys not passed keep
        // whatever an earlier navigation left there; null arguments leave it unchanged.
        Fragment next = getFragment(tag);
        if (arguments != null) {
            next.getArguments().putAll(arguments);
        }

        mFragmentStack.append(mCurrentBackStackIndex, next);
        // This snapshot is what goBack and the back key restore when the level is shown again
        // after being covered.
        mArgumentStack.append(mCurrentBackStackIndex, (Bundle) next.getArguments().clone());

        // Fragments are detached rather than removed, so they stay in the fragment manager and are
        // attached again by tag later.
        if (current != null) ft.detach(current);

        // The first visit adds the fragment under its tag; later visits find it by tag and only
        // attach it again.
        if (getSupportFragmentManager().findFragmentByTag(tag) == null) {
            ft.add(android.R.id.tabcontent, next, tag);
        } else {
            ft.attach(next);
        }

        ft.commit();
        // Runs the transaction now, so the fragment manager's state, including the
        // findFragmentByTag check for the login screen below, already includes this step.
        getSupportFragmentManager().executePendingTransactions();

        mNeedLogin = false;
        if (next instanceof ManagedFragment) {
            ManagedFragment managedFragment = (ManagedFragment) next;
            // When the new screen reports needLogin and the configured loginType equals Off, the
            // login screen is pushed above it as one more level, the same way as a history push,
            // with its own back-stack entry.
            if (managedFragment.needLogin()
                    && mConf.loginType == com.welrinia.gpslog.common.Configuration.LoginType.Off) {
                mNeedLogin = true;
                Fragment login = getFragment(TAG_LOGIN);

                ft = getSupportFragmentManager().beginTransaction();
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                ft.addToBackStack(null);
                // The target's arguments are stored for its level before moving up, so leaving the
                // login screen restores them.
                mArgumentStack.append(mCurrentBackStackIndex, (Bundle) next.getArguments().clone());
                mCurrentBackStackIndex++;
                mFragmentStack.append(mCurrentBackStackIndex, login);
                mArgumentStack.append(mCurrentBackStackIndex, (Bundle) login.getArguments().clone());
                ft.detach(next);

                if (getSupportFragmentManager().findFragmentByTag(TAG_LOGIN) == null)
                    ft.add(android.R.id.tabcontent, login, TAG_LOGIN);
                else
                    ft.attach(login);

                // Example: pushing a screen that needs login from a root ends at level 2 with the
                // login screen on top and two back-stack entries.
                ft.commitAllowingStateLoss();
                getSupportFragmentManager().executePendingTransactions();
            }
        }
    }

    @Override
    public void goBack() {
        // At level 0 nothing is popped, but the tab bar is still shown.
        if (mCurrentBackStackIndex > 0) {
            mCurrentBackStackIndex--;

            // The level below gets its saved arguments back before it is revealed, since its
            // fragment may have been reused with other arguments at a higher level.
            mFragmentStack.get(mCurrentBackStackIndex).getArguments()
                    .putAll(mArgumentStack.get(mCurrentBackStackIndex));
            // Only a tab root maps to a tab, so the highlight is updated only on reaching level 0.
            if (mCurrentBackStackIndex == 0) {
                updateSelectedTab(mFragmentStack.get(mCurrentBackStackIndex));
            }

            // pop the current fragment
            getSupportFragmentManager().popBackStackImmediate();
        }
        showTabBar(true);
    }

    @Override
    public void showTabBar(boolean show) {
        // The centre button and the tab strip are hidden or shown together.
        findViewById(R.id.btn_tabCenter).setVisibility(show ? View.VISIBLE : View.GONE);
        findViewById(android.R.id.tabs).setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onBackPressed() {
        // At level 0 this block is skipped and super handles the key, which with no back-stack
        // entries left finishes the activity.
        if (mCurrentBackStackIndex > 0) {
            // The login level and the fragment under it are dropped together: one index step and
            // the pop here, then a second step with the pop in super.onBackPressed. Over a tab
            // root only the login level is dropped.
            if (mNeedLogin && mCurrentBackStackIndex > 1 && mConf.loginType == com.welrinia.gpslog.common.Configuration.LoginType.Off) {
                // from next fragment
                mCurrentBackStackIndex--;
                // from login
                getSupportFragmentManager().popBackStackImmediate();
            }

            // This decrement pairs with the pop done by super.onBackPressed below.
            mCurrentBackStackIndex--;

            mFragmentStack.get(mCurrentBackStackIndex).getArguments()
                    .putAll(mArgumentStack.get(mCurrentBackStackIndex));
            if (mCurrentBackStackIndex == 0) {
                updateSelectedTab(mFragmentStack.get(mCurrentBackStackIndex));
            }

            showTabBar(true);
        }
        super.onBackPressed();
    }

    /**
     * Re-highlights the tab for a root fragment, using the positions set in onCreate; a fragment
     * type not listed leaves the highlight unchanged.
     */
    private void updateSelectedTab(Fragment fragment) {
        if (fragment instanceof StartFragment) {
            mTabHost.getTabWidget().focusCurrentTab(2);
        } else if (fragment instanceof ProfileFragment) {
            mTabHost.getTabWidget().focusCurrentTab(4);
        } else if (fragment instanceof TripListFragment) {
            mTabHost.getTabWidget().focusCurrentTab(1);
        } else if (fragment instanceof FeedListFragment || fragment instanceof MapFragment) {
            // Feed and map roots share one test: the near-by loader highlights the map tab (3) and
            // any other loader the feed tab (0).
            if (ControllerArguments.getLoaderIndex(fragment.getArguments()) == FeedLoader.LOADER_NEAR) {
                mTabHost.getTabWidget().focusCurrentTab(3);
            } else {
                mTabHost.getTabWidget().focusCurrentTab(0);
            }
        }
    }

    private View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.btn_tabCenter) {
                // A share's extras stay in the shared spike screen's arguments: this spike starts empty.
                Bundle shared = getFragment(TAG_SPIKE).getArguments();
                shared.remove(Intent.EXTRA_SUBJECT);
                shared.remove(Intent.EXTRA_TEXT);
                shared.remove(Intent.EXTRA_STREAM);
                // The insert action marks a spike started from the centre button rather than from
                // a share; it is pushed with history above the current screen.
                openNewSpike(new Bundle(), Intent.ACTION_INSERT);
            }
        }
    };

    /**
     * Acts only when the tapped tab is already current; a tab change goes through
     * TabManager.onTabChanged instead.
     */
    @Override
    public void onTabClick(int tabIndex) {
        if (mTabHost.getCurrentTab() == tabIndex) {
            // Example: at level 3, levels 2, 1 and 0 get their saved arguments back and three pops
            // are queued, then run together below.
            int fragmentSize = mCurrentBackStackIndex;
            while (fragmentSize  > 0) {
                fragmentSize--;

                // set argument to current fragment
                mFragmentStack.get(fragmentSize).getArguments()
                        .putAll(mArgumentStack.get(fragmentSize));

                // pop the current fragment
                getSupportFragmentManager().popBackStack();
            }
            getSupportFragmentManager().executePendingTransactions();
            // Every entry has been popped, so the level returns to the root.
            mCurrentBackStackIndex = 0;
            // show tab bar if it's hidden
            showTabBar(true);
        }
    }

    /**
     * Used by the storage dialog: confirming it closes the activity.
     */
    private DialogManager.UtilDialogCallback mExitAppCallback = new DialogManager.UtilDialogCallback() {
        @Override
        public void onYes() {
            finish();
        }
    };

    private class ExitConfirmationController extends DialogController {
        public ExitConfirmationController(DialogManager manager) {
            super(manager);
        }

        /**
         * Builds the alert with the storage-unavailable message and a yes button wired to
         * mExitAppCallback.
         */
        @Override
        public Dialog prepareDialog(String dialogTag) {
            return getManager().getAlertDialog(
                    dialogTag,
                    null,
                    getString(R.string.msg_sdcardNotAvailable),
                    getString(R.string.label_yes),
                    true,
                    mExitAppCallback);
        }
    }

    /**
     * Gives each tab an empty zero-size view, because the real screens are fragments that
     * navigateTo adds to the tab content container.
     */
    static class DummyTabFactory implements TabHost.TabContentFactory {
        private final Context mContext;

        public DummyTabFactory(Context context) {
            mContext = context;
        }

        @Override
        public View createTabContent(String tag) {
            View v = new View(mContext);
            v.setMinimumWidth(0);
            v.setMinimumHeight(0);
            return v;
        }
    }

    /**
     * Builds the tab indicators and turns each tab change into a navigateTo that clears history.
     */
    public class TabManager implements TabHost.OnTabChangeListener {
        private final TabHost mTabHost;
        public TabManager(TabHost tabHost, int containerId) {
            mTabHost = tabHost;
            mTabHost.setOnTabChangedListener(this);
        }

        private void addTab(TabHost.TabSpec tabSpec, int labelResId, int iconResId) {
            tabSpec.setContent(new DummyTabFactory(MainActivity.this));
            // The indicator is inflated against the tab widget for its layout params but not
            // attached; addTab on the host attaches it.
            View tabIndicator = getLayoutInflater().inflate(R.layout.tab_indicator,
                                                            mTabWidget,
                                                            false);
            ViewHelper.setViewText(R.id.title, tabIndicator, labelResId);
            ViewHelper.setImageSource(R.id.icon, tabIndicator, iconResId);

            tabSpec.setIndicator(tabIndicator);
            mTabHost.addTab(tabSpec);
        }

        /**
         * The map tab always opens with the near-by loader. The feed tab keeps its current loader
         * index if that is global popular, cohort or you, and otherwise gets global popular. Other
         * tabs pass null, keeping the fragment's previous arguments.
         */
        @Override
        public void onTabChanged(String tag) {
            Bundle argument = null;
            if (tag.equals(TAG_MAP)) {
                argument = new Bundle();
                ControllerArguments.setLoaderIndex(argument, FeedLoader.LOADER_NEAR);
            } else if (tag.equals(TAG_FEED)) {
                Bundle currParams = getFragment(tag).getArguments();
                // When no index is set, getLoaderIndex writes 0 into the feed fragment's Bundle,
                // so the check reads that 0 as well.
                if (ControllerArguments.getLoaderIndex(currParams) != FeedLoader.LOADER_GLOBAL_POPULAR &&
                    ControllerArguments.getLoaderIndex(currParams) != FeedLoader.LOADER_COHORT &&
                    ControllerArguments.getLoaderIndex(currParams) != FeedLoader.LOADER_YOU) {
                    argument = new Bundle();
                    ControllerArguments.setLoaderIndex(argument, FeedLoader.LOADER_GLOBAL_POPULAR);
                }
            }
            // addToHistory is false, so switching tabs always drops the history of the previous
            // tab.
            navigateTo(tag, argument, false);
        }
    }

    /**
     * The top fragment gets the key first if it implements FragmentKeyDownHandler; the activity
     * handles the key only when the fragment declines or there is none, and the result is true
     * whenever the fragment consumed it.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;

        Fragment current = mFragmentStack.get(mCurrentBackStackIndex);
        if (current == null ||
                !(current instanceof BaseFragment.FragmentKeyDownHandler) ||
                !((BaseFragment.FragmentKeyDownHandler) current).onKeyDown(keyCode, event)) {
            View focusView = getActivity().getWindow().getCurrentFocus();
            Log.d("FocusView is %s", focusView == null ? null : focusView.getClass().getName());
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    protected boolean isRouteDisplayed() {
        return false;
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    public DialogManager getDialogManager() {
         return mDialogManager;
    }
}
