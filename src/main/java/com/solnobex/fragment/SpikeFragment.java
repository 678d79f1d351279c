/*
 * Shows one log entry with its map position, photos, rating, tags, author and comments, and in
 * insert or edit mode lets the user fill it in from text fields, camera, gallery and a GPS fix
 * before saving it locally and queueing an upload. The current mode (insert, display or edit)
 * decides which views and menu items appear: toggleMode rewires the layout and invalidates the
 * menu, which onPrepareOptionsMenu then filters. Data enters in bindDataModel (from arguments, the
 * database or share-intent extras) and is drawn by setupViews; updateEntity copies view contents
 * back, and saveEntity or deleteEntity write them through the content resolver. Network work
 * (comments, likes, short links, uploads) is passed to APIRequestManager, and anonymous callbacks
 * report back through the main-looper handler. Fields such as mShortLink, mPostingComments,
 * mSyncForShortLink and mLaunchingShare carry state between click handlers and those callbacks, so
 * their order of setting and reading matters.
 */
package com.solnobex.fragment;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Typeface;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.LoaderManager;
import android.text.ClipboardManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.solnobex.R;
import com.solnobex.activity.ControllerArguments;
import com.solnobex.activity.FragmentController;
import com.solnobex.activity.ManagedFragment;
import com.solnobex.entity.Comment;
import com.solnobex.entity.LogEntryResources;
import com.solnobex.entity.UserInfo;
import com.solnobex.services.CommentsPostExecutor;
import com.solnobex.services.CommentsPullExecutor;
import com.solnobex.services.FeedLoader;
import com.solnobex.services.SetSyndicationTokenExecutor;
import com.solnobex.services.ShortLinkExecutor;
import com.solnobex.services.SpikeLikeExecutor;
import com.solnobex.services.UserInfoGetter;
import com.solnobex.view.AsyncImageView;
import com.solnobex.view.PhotoListView;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.makeramen.segmented.SegmentedRadioGroup;
import com.cybemex.common.activity.BaseEntityDetailFragment;
import com.cybemex.common.activity.DialogController;
import com.cybemex.common.activity.DialogManager;
import com.cybemex.common.activity.ImageViewerActivity;
import com.cybemex.common.entity.BaseEntity;
import com.cybemex.common.entity.BaseImageEntity;
import com.cybemex.common.sync.APIRequestManager;
import com.cybemex.common.sync.RequestExecutor;
import com.cybemex.common.util.GoogleMapServiceHelper;
import com.cybemex.common.util.ImageHelper;
import com.cybemex.common.util.IntentHelper;
import com.cybemex.common.util.Log;
import com.cybemex.common.util.NetworkHelper;
import com.cybemex.common.util.UDeliveryException;
import com.cybemex.common.util.Utils;
import com.cybemex.common.util.ViewHelper;
import com.cybemex.common.view.TransformableEditText;
import com.welrinia.gpslog.common.Configuration;
import com.welrinia.gpslog.entity.CameraRollIndex;
import com.welrinia.gpslog.entity.DataField;
import com.welrinia.gpslog.entity.LogEntry;
import com.welrinia.gpslog.entity.SyncInfo;
import com.welrinia.gpslog.service.ShareSpikeExecutor;
import com.welrinia.gpslog.service.SyncForShortLinkExecutor;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/**
 * The lint check is suppressed because the only constructor takes a FragmentController, so whoever
 * creates this fragment must supply one. Besides the entity-detail base behaviour, it receives
 * follow/unfollow results and user-info lookups for the entry's author, which drive the follow
 * button.
 */
@SuppressLint("ValidFragment")
public class SpikeFragment extends BaseEntityDetailFragment implements ManagedFragment, FollowUserManager.OnFollowingListener, UserInfoGetter.OnUserInfoRetrieveListener{
    /**
     * Columns read when the entry is loaded from the database; LogEntry.fromDatabase builds the
     * entity from a cursor over these.
     */
    private static final String[] PROJECTION = {"_id", "LogEntryData"};

    /**
     * Stack tag that onPause hands to APIRequestManager.cancelByStackTag, cancelling the requests
     * filed under it when the fragment leaves the screen.
     */
    public static final String VIEW_STACK_SPIKE = "view_stack_spike";
    /**
     * Tag for the sharing dialog (privacy, Facebook syndication, done/share/link buttons) built by
     * ShareDialogController.
     */
    private static final String DIALOG_TAG_SHARE = "dialog_tag_share";
    /**
     * Tag for the yes/no dialog that displays the short link and offers to copy it; any tag other
     * than these two makes prepareDialog throw.
     */
    private static final String DIALOG_TAG_SHORT_LINK = "dialog_tag_short_link";

    /**
     * Working copy of the entry's data fields; rating, syndication and privacy helpers add or
     * change fields here, and updateEntity writes the list back into the entity.
     */
    public LinkedList<DataField> mDataFields;
    private com.solnobex.Configuration mConf;
    /**
     * True when the entry's username equals the stored "pref_username"; gates the edit menu item,
     * hides the follow button and skips fetching the author's user info.
     */
    private boolean mOwnedSpike;
    /**
     * Loaded from the user's stored UserInfo; when true the save item appears, the tags input
     * stays visible even when empty, and the private option is offered in the share dialog.
     */
    private boolean mUserHasPrivacyPrivate;
    /**
     * Last like state reported by the server; the like button sends its negation, so each tap asks
     * for the opposite of this value.
     */
    private boolean mLikedSpike;
    /**
     * Chooses what happens after the validation dialog is confirmed: true continues to the share
     * dialog, false falls through to the base save path.
     */
    private boolean mValidateBeforeShare;

    /**
     * Handler bound to the main looper, returned by every request callback's getMainHandler.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    private PhotoListView mPhotoListViewGroup;
    private LinearLayout mCommentsViewGroup;
    /**
     * Set when a comment is posted so the shared comments callback shows a progress dialog and
     * redraws even when the result list is empty; cleared on completion, cancel or failure.
     */
    private boolean mPostingComments;
    /**
     * Short link for the entry, null until a short-link request completes; bindDataModel clears it
     * so a new entry fetches its own, and later share or link taps reuse it.
     */
    private String mShortLink;
    /**
     * Set just before saveEntity when a short link is requested in insert mode; saveEntity
     * consumes it once, skipping its toast, upload and postSaveEntity so the fragment stays on
     * screen for the link.
     */
    private boolean mSyncForShortLink;
    private ClipboardManager mClipboard;
    private RatingBar mRatingBar;
    /**
     * Set by deleteEntity so postSaveEntity returns to the user's feed rather than redisplaying
     * the deleted entry.
     */
    private boolean mIsDeleted;
    /**
     * Remembers whether the share button (true) or the link button (false) started the pending
     * short-link request, so the callback knows which to continue with.
     */
    private boolean mLaunchingShare;

    private FollowUserManager mFollowUserManager;
    private ShareDialogController mShareDialogController;
    private UserInfoGetter mUserInfoGetter;
    private SharedPreferences mPref;
    private FrameLayout mMapHolder;
    private FragmentController mFragmentController;
    /**
     * Controller passed to the constructor; used for navigation, the shared map view and the tab
     * bar.
     */
    protected FragmentController getFragmentController(){
        return mFragmentController;
    }

    /**
     * Installs an empty arguments bundle so getArguments() is non-null; callers then fill it
     * before the fragment binds its data.
     */
    public SpikeFragment(FragmentController fragmentController){
        mFragmentController = fragmentController;
        setArguments(new Bundle());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mConf = com.solnobex.Configuration.getInstance();
        mPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        mShareDialogController = new ShareDialogController(mDialogManager);
        mFollowUserManager = new FollowUserManager(mDialogManager, mUtilsDialogController, this);
        mEntityValidateDialogController.needSaveConfirm = true;
        mClipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        setHasOptionsMenu(true);
        mCameraLauncher.setQuality(Configuration.CAPTURE_IMAGE_QUALITY);
        mCameraLauncher.setSizeLimit(SyncInfo.load(getActivity()).syncLastStats.maxSyncImageSize);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        setContentView(R.layout.spike_detail);

        mMapHolder = (FrameLayout) findViewById(R.id.map_holder);
        mPhotoListViewGroup = (PhotoListView) findViewById(R.id.group_photoList);
        mPhotoListViewGroup.setAddImageListener(mAddImageListener);
        mPhotoListViewGroup.setPhotoListener(mPhotoListener);
        // Moves the photo list to the top of its parent's child order so it draws above its
        // siblings.
        mPhotoListViewGroup.getParent().bringChildToFront(mPhotoListViewGroup);
        mCommentsViewGroup = (LinearLayout) findViewById(R.id.group_comments);

        findViewById(R.id.btn_post_comment).setOnClickListener(mClickListener);
        findViewById(R.id.btn_delete).setOnClickListener(mClickListener);
        findViewById(R.id.btn_gps_update).setOnClickListener(mClickListener);
        findViewById(R.id.btn_gps_stopUpdating).setOnClickListener(mClickListener);
        findViewById(R.id.img_avatar).setOnClickListener(mClickListener);
        findViewById(R.id.text_username).setOnClickListener(mClickListener);
        findViewById(R.id.btn_share).setOnClickListener(mClickListener);
        findViewById(R.id.btn_link).setOnClickListener(mClickListener);
        findViewById(R.id.btn_like).setOnClickListener(mClickListener);
        findViewById(R.id.btn_follow).setOnClickListener(mClickListener);
        findViewById(R.id.img_avatar).setOnClickListener(mClickListener);
        findViewById(R.id.text_username).setOnClickListener(mClickListener);

        mRatingBar = (RatingBar) findViewById(R.id.input_rating);
        mRatingBar.setOnRatingBarChangeListener(mRatingBarChangeListener);

        return mContainer;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mLikedSpike = false;

        if(mMode == Mode.insert && !mConf.isDebuggable() && mConf.loginType != Configuration.LoginType.Off){
            launchCamera();
        }

        if(mMode == Mode.insert && mConf.loginType != Configuration.LoginType.Off){
            startUpdatingLocation();
        }

        if(mMode == Mode.display && getLogEntry().serverVersion > 0){
            CommentsPullExecutor executor = new CommentsPullExecutor(getActivity(), getLogEntry().username, getLogEntry().serverNum);
            executor.addRequestCallback(mCommentsPullingCallback);
            APIRequestManager.execute(executor);
        }else{
            mCommentsViewGroup.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        mMapHolder.addView(getMapView());
        getMapView().getOverlays().clear();

        smartUpdateLocationTag();
    }

    @Override
    public void onPause() {
        super.onPause();

        if(mMapHolder != null){
            mMapHolder.removeView(getMapView());
        }

        APIRequestManager.cancelByStackTag(VIEW_STACK_SPIKE);
    }

    @Override
    public void onStart() {
        super.onStart();
        getSherlockActivity().setSupportProgressBarIndeterminateVisibility(false);
    }

    @Override
    public LoaderManager getLoaderManager(){
        return getActivity().getSupportLoaderManager();
    }

    @Override
    public void onFragmentStackChanged(){

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mContainer.removeAllViewsInLayout();
        System.gc();
    }

    @Override
    public boolean needLogin() {
        return mMode != Mode.display;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        MenuItem editItem = menu.add(Menu.NONE, R.id.menu_edit, Menu.NONE, R.string.label_edit)
                .setIcon(android.R.drawable.ic_menu_edit);
        editItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        MenuItem saveItem = menu.add(Menu.NONE, R.id.menu_save, Menu.NONE, R.string.label_save)
                .setIcon(android.R.drawable.ic_menu_save);
        saveItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        MenuItem nextItem = menu.add(Menu.NONE, R.id.menu_next, Menu.NONE, R.string.label_next);
        nextItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        switch (mMode){
            case insert:
                menu.findItem(R.id.menu_edit).setVisible(false);
                menu.findItem(R.id.menu_save).setVisible(mUserHasPrivacyPrivate);
                menu.findItem(R.id.menu_next).setVisible(true);
                break;
            case display:
                menu.findItem(R.id.menu_edit).setVisible(mOwnedSpike);
                menu.findItem(R.id.menu_save).setVisible(false);
                menu.findItem(R.id.menu_next).setVisible(false);
                break;
            case edit:
                menu.findItem(R.id.menu_edit).setVisible(false);
                menu.findItem(R.id.menu_save).setVisible(mUserHasPrivacyPrivate);
                menu.findItem(R.id.menu_next).setVisible(true);
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        hideKeyboard();
        if(item.getItemId() == R.id.menu_edit) {
            toggleMode(Mode.edit);
        }else if(item.getItemId() == R.id.menu_save){
            mValidateBeforeShare = false;
            mEntityValidateDialogController.needSaveConfirm = false;
            validateAndSaveEntity();
        }else if(item.getItemId() == R.id.menu_next){
            mValidateBeforeShare = true;
            if(validateEntity()){
                mShareDialogController.showDialog(DIALOG_TAG_SHARE);
            }
        }else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    protected BaseEntity createNewEntity() {
        LogEntry logEntry = new LogEntry();
        logEntry.username = mPref.getString("pref_username", "");
        logEntry.userId = Long.parseLong(mPref.getString("pref_user_id", "0"));
        return logEntry;
    }

    @Override
    protected void bindDataModel(boolean bindWithDB) {
        if(bindWithDB){
            LogEntry logEntry;
            //bind data with argument
            if(getArguments().containsKey("argument_entity")){
                logEntry = (LogEntry) getArguments().getSerializable("argument_entity");
                mEntity = logEntry.cloneMe();
            }else{
                //bind data with db
                Cursor c = getActivity().managedQuery(mUri, PROJECTION, null, null, "LastUpdateTime DESC");
                // A null cursor means the URI cannot be read, which is fatal for this screen.
                if(c == null){
                    throw new IllegalStateException(String.format("LogEntry '%s' not found"
                            , mUri.toString()));
                }
                c.moveToFirst();
                mEntity = LogEntry.fromDatabase(c);
            }
        }
        // The photo list receives the entity before the null check below, so a missing entity
        // fails here first if setLogEntry dereferences it.
        mPhotoListViewGroup.setLogEntry(getLogEntry());
        if(mEntity == null){
            throw new IllegalStateException("Entity is not set.");
        }

        mImageFiles = getLogEntry().getDocumentedImageFiles();
        mPhotoListViewGroup.setImageFiles(mImageFiles);
        mDataFields = getLogEntry().getDataFields();
        // Ownership is a plain string compare against the stored username; with no stored name the
        // preference returns null and the entry is treated as someone else's.
        mOwnedSpike = getLogEntry().username.equals(mPref.getString("pref_username", null));
        mUserHasPrivacyPrivate = UserInfo.load(getActivity()).hasPrivacyPrivate();
        mLocation = null;
        mIsDeleted = false;
        mShortLink = null;

        if(!mOwnedSpike){
            // An earlier lookup is cancelled before the new one replaces it in the field, so
            // results for a previously bound entry are not kept.
            if(mUserInfoGetter != null){
                mUserInfoGetter.cancel();
            }
            mUserInfoGetter = new UserInfoGetter(getFragmentController(), this, getLogEntry().username);
            mUserInfoGetter.updateUserInfo();
        }

        //binding data with intent.
        if(!bindWithDB && getArguments() != null){
            Bundle b = getArguments();
            if(b.containsKey(Intent.EXTRA_SUBJECT)){
                getLogEntry().title = b.getString(Intent.EXTRA_SUBJECT);
            }
            if(b.containsKey(Intent.EXTRA_TEXT)){
                getLogEntry().note = b.getString(Intent.EXTRA_TEXT);
            }
            if(b.containsKey(Intent.EXTRA_STREAM)){
                try{
                    Uri streamUri = b.getParcelable(Intent.EXTRA_STREAM);
                    // Copied into a documented photo file: entries name their photos in the home directory.
                    File photo = createDocumentedPhotoFile();
                    Utils.copyFile(ImageHelper.getRealPathFromUri(getActivity().getContentResolver(), streamUri), photo);
                    mImageFiles.add(photo);
                }catch (Exception e){
                    Log.w("Attachment formet is not supported!");
                }
            }
        }
    }

    /**
     * Every entity this fragment creates or binds is a LogEntry, so the cast is used throughout.
     */
    private LogEntry getLogEntry(){
        return ((LogEntry)mEntity);
    }

    @Override
    protected boolean validateEntity() {
        if(mMode == Mode.insert && mLocation == null){
            mEntityValidateDialogController.showDialog("dialog_save_null_location");
            return false;
        }else{
            return true;
        }
    }

    @Override
    public void onValidateConfirmed() {
        if(mValidateBeforeShare){
            mShareDialogController.showDialog(DIALOG_TAG_SHARE);
        }else{
            super.onValidateConfirmed();
        }

    }

    @Override
    public void onDiscardToExit() {
        mLocationGetter.stopUpdatingLocation();
        getFragmentController().goBack();

        //clean up newly generated photo files.
        ArrayList<File> originalImageFiles = getLogEntry().getDocumentedImageFiles();
        for(File imageFile: mImageFiles){
            if(!originalImageFiles.contains(imageFile)){
                imageFile.delete();
            }
        }
    }

    @Override
    protected void updateEntity() {
        getLogEntry().tags = ViewHelper.getViewText(R.id.input_tags, this);
        getLogEntry().locTags = ViewHelper.getViewText(R.id.input_locationTags, this);
        getLogEntry().note = ViewHelper.getViewText(R.id.input_note, this);
        getLogEntry().title = ViewHelper.getViewText(R.id.input_title, this);
        getLogEntry().setImageFiles(mImageFiles);
        getLogEntry().updateThumbnail(mImageFiles);
        getLogEntry().setDataFields(mDataFields);

        if(mLocation != null){
            getLogEntry().latitude = mLocation.getLatitude();
            getLogEntry().longitude = mLocation.getLongitude();
            getLogEntry().accuracy = mLocation.getAccuracy();
            getLogEntry().altitude = mLocation.getAltitude();
            getLogEntry().locationTimestamp = new Date(mLocation.getTime());
        }
    }

    @Override
    public void saveEntity() {
        //look up the stored entry when no uri is known yet
        if(mUri == null){
            LogEntry logEntry = LogEntry.getLogEntryByUUID(getActivity()
                    , getLogEntry().entryUUID);
            if(logEntry != null){
                mUri = ContentUris.withAppendedId(mConf.getLogEntryUri(), logEntry.primaryKey);
            }
        }

        getLogEntry().localMod = System.currentTimeMillis();
        // Insert mode, or a URI still unknown after the UUID lookup, creates a new row and keeps
        // its returned URI.
        if(mMode == Mode.insert || mUri == null){
            ContentValues values =
                    getLogEntry().buildContentValuesForLocal(true);
            mUri = getActivity().getContentResolver().insert(
                    mConf.getLogEntryUri(), values);
        }else{
            ContentValues values =
                    getLogEntry().buildContentValuesForLocal(false);
            getActivity().getContentResolver().update(mUri, values, null, null);
        }

        // The short-link path resets the flag and stops here, because SyncForShortLinkExecutor
        // will perform the upload and the fragment must not navigate away.
        if(mSyncForShortLink){
            mSyncForShortLink = false;
        }else{
            Toast.makeText(getActivity(), R.string.msg_saveNotification, Toast.LENGTH_SHORT).show();
            //sync with the cloud
            ShareSpikeExecutor executor =
                    new ShareSpikeExecutor(getActivity(),
                            ContentUris.parseId(mUri),getLogEntry().entryUUID, false);
            executor.setAsyncUpload(true);
            APIRequestManager.execute(executor);
            postSaveEntity();
        }
    }

    @Override
    public void deleteEntity(Uri uri){
        //look up the stored entry when no uri is known yet
        if(mUri == null){
            LogEntry logEntry = LogEntry.getLogEntryByUUID(getActivity()
                    , getLogEntry().entryUUID);
            if(logEntry != null){
                mUri = ContentUris.withAppendedId(mConf.getLogEntryUri(), logEntry.primaryKey);
            }
        }

         //update local database
        ContentValues values = new ContentValues();
        values.put("Deleted", Long.toString(System.currentTimeMillis()));
        values.put("LocalMod", System.currentTimeMillis());
        values.put("EntryUUID", getLogEntry().entryUUID);
        values.put("ServerVersion", getLogEntry().serverVersion);
        values.putNull("LogEntryData");
        if(mUri == null){
            mUri = getActivity().getContentResolver().insert(
                    mConf.getLogEntryUri(), values);
        }else{
            getActivity().getContentResolver().update(mUri, values, null, null);
        }
        // Set before postSaveEntity so it returns to the feed instead of redisplaying the entry.
        mIsDeleted = true;

        //sync with the cloud
        Toast.makeText(getActivity(), getString(R.string.msg_deleteNotification), Toast.LENGTH_SHORT).show();
        ShareSpikeExecutor executor =
                new ShareSpikeExecutor(getActivity(),
                        ContentUris.parseId(mUri),getLogEntry().entryUUID, false);
        executor.setAsyncUpload(true);
        APIRequestManager.execute(executor);
        postSaveEntity();
    }

    @Override
    protected void postSaveEntity() {
        mLocationGetter.stopUpdatingLocation();
        if(mMode == Mode.insert || mIsDeleted){
            Bundle args = new Bundle();
            ControllerArguments.setLoaderIndex(args, FeedLoader.LOADER_YOU);
            getFragmentController().navigateTo("tag_feed", args, false);
        }else{
            forceSetupViews();
            toggleMode(Mode.display);
        }

        //clean up cached static map file.
        LogEntryResources logEntryRes = new LogEntryResources(getResources(), getLogEntry());
        File smallCachedMap = logEntryRes.getStaticMapFile(false);
        File largeCachedMap = logEntryRes.getStaticMapFile(true);
        if(smallCachedMap.exists()){
            smallCachedMap.delete();
        }
        if(largeCachedMap.exists()){
            largeCachedMap.delete();
        }
    }

    @Override
    protected MapView getMapView() {
        return getFragmentController().getMapView();
    }

    @Override
    protected void setupViews() {
        forceSetupViews();
        setupMap(getLogEntry().latitude, getLogEntry().longitude, getLogEntry().accuracy);

        mRatingBar.setRating(getRating());
        if(!Utils.isEmptyString((getLogEntry().username))){
            AsyncImageView avatarView = (AsyncImageView) findViewById(R.id.img_avatar);
            avatarView.setImage("avatar_" + getLogEntry().username,
                    UserInfo.getAvatarCacheFile(getLogEntry()), UserInfo.getAvatarUrl(getLogEntry()));
        }

        //render documented photos
        mPhotoListViewGroup.reset();
        for(File imageFile: mImageFiles){
            mPhotoListViewGroup.appendPhoto(imageFile);
        }

        AsyncImageView avatar = (AsyncImageView) findViewById(R.id.img_avatar);
        avatar.setImage("avatar_" + getLogEntry().username, UserInfo.getAvatarCacheFile(getLogEntry()), UserInfo.getAvatarUrl(getLogEntry()));
        AsyncImageView flag = (AsyncImageView) findViewById(R.id.img_map_flag);
        flag.setImage("flag_" + getLogEntry().userId, UserInfo.getFlagCacheFile(getLogEntry()), UserInfo.getFlagUrl(getLogEntry()));
    }


    @Override
    protected void forceSetupViews() {
        ViewHelper.setViewText(R.id.input_title, this, getLogEntry().title);
        ViewHelper.setViewText(R.id.input_note, this, getLogEntry().note);
        ViewHelper.setViewText(R.id.input_tags, this, getLogEntry().tags);
        ViewHelper.setViewText(R.id.input_locationTags, this, getLogEntry().locTags);
        //Display view
        ViewHelper.setViewText(R.id.text_tags, this, getLogEntry().getSubTitle());
        ViewHelper.setViewText(R.id.text_time, this,
                " "+Utils.formatDate(getLogEntry().visitDates.get(0),
                        getString(R.string.format_spike_dateFormat)));
        ViewHelper.setViewText(R.id.text_username, this, getLogEntry().username);
    }

    /**
     * A latitude or longitude of zero counts as no position and shows "n/a". Otherwise the map is
     * centred at the default zoom, the map button is enabled, and the text reads latitude,
     * longitude with formatDouble at 4, then ± accuracy rounded to whole metres, for example an
     * accuracy of 12.6 prints as 13m.
     */
    private void setupMap(Double latitude, Double longitude, Float accuracy){
        if(Utils.isZero(latitude) || Utils.isZero(longitude)){
            ViewHelper.setViewText(R.id.text_coordinate, this, "n/a");
        }else{
            getMapView().setClickable(false);
            final GeoPoint geoPoint = new GeoPoint(GoogleMapServiceHelper.getCoordinateE6(latitude), GoogleMapServiceHelper.getCoordinateE6(longitude));
            getMapView().getController().animateTo(geoPoint);
            getMapView().getController().setZoom(GoogleMapServiceHelper.DEFAULT_MAP_ZOOM);
            findViewById(R.id.btn_map).setOnClickListener(mClickListener);
            StringBuilder sb = new StringBuilder();
            sb.append(Utils.formatDouble(latitude,4)).append(", ")
                    .append(Utils.formatDouble(longitude,4)).append(" \u00B1 ")
                    .append(Math.round(accuracy)).append("m");
            ViewHelper.setViewText(R.id.text_coordinate, this, sb.toString());
            findViewById(R.id.text_acquiringFix).setVisibility(View.GONE);
            findViewById(R.id.text_coordinate).setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void toggleMode(Mode mode) {
        mMode = mode;
        boolean displayMode = mode == Mode.display ? true : false;
        int editTextMode = displayMode ? 0 : 1;

        TextView inputTitle = (TextView) findViewById(R.id.input_title);
        TransformableEditText inputNote = (TransformableEditText) findViewById(R.id.input_note);
        LinearLayout.LayoutParams inputNoteLayout = (LinearLayout.LayoutParams) inputNote.getLayoutParams();
        ((TransformableEditText) findViewById(R.id.input_title)).toggleMode(editTextMode);
        ((TransformableEditText) findViewById(R.id.input_tags)).toggleMode(editTextMode);
        ((TransformableEditText) findViewById(R.id.input_locationTags)).toggleMode(editTextMode);
        inputNote.toggleMode(editTextMode);
        mPhotoListViewGroup.toggleMode(editTextMode);

        switch (mode){
            case insert:
                inputTitle.setTextColor(getResources().getColor(android.R.color.black));
                inputTitle.setTypeface(inputTitle.getTypeface(), Typeface.NORMAL);
                // Tags are hidden when the field is empty and the user lacks private privacy;
                // otherwise they stay visible.
                findViewById(R.id.input_tags).setVisibility(
                        Utils.isEmptyString(ViewHelper.getViewText(R.id.input_tags, this)) && !mUserHasPrivacyPrivate
                        ? View.GONE : View.VISIBLE);
                inputNote.setTextSize(18);
                inputNote.setVisibility(View.VISIBLE);
                inputNoteLayout.bottomMargin = 0;
                findViewById(R.id.input_locationTags).setVisibility(View.VISIBLE);
                findViewById(R.id.input_rating).setVisibility(View.VISIBLE);
                mCommentsViewGroup.setVisibility(View.GONE);
                findViewById(R.id.btn_follow).setVisibility(View.GONE);
                findViewById(R.id.group_post_comment).setVisibility(View.GONE);
                findViewById(R.id.btn_delete).setVisibility(View.GONE);
                findViewById(R.id.img_avatar).setVisibility(View.GONE);
                findViewById(R.id.text_username).setVisibility(View.GONE);
                findViewById(R.id.text_tags).setVisibility(View.GONE);
                findViewById(R.id.group_time_display).setVisibility(View.GONE);
                findViewById(R.id.group_share_buttons).setVisibility(View.GONE);
                break;
            case display:
                inputTitle.setTextColor(getResources().getColor(R.color.feedTitleFontColor));
                inputTitle.setTypeface(inputTitle.getTypeface(), Typeface.BOLD);
                findViewById(R.id.input_tags).setVisibility(View.GONE);
                findViewById(R.id.input_locationTags).setVisibility(View.GONE);
                inputNote.setTextSize(14);
                // The note is hidden in display mode when empty; when shown, it gets a bottom
                // margin of 10.
                if(Utils.isEmptyString(getLogEntry().note)){
                    inputNote.setVisibility(View.GONE);
                    inputNoteLayout.bottomMargin = 0;
                }else{
                    inputNote.setVisibility(View.VISIBLE);
                    inputNoteLayout.bottomMargin = 10;
                }
                // A zero rating is hidden in display mode; in the other modes the bar stays
                // visible so a rating can be set.
                if(mRatingBar.getRating() == 0){
                    findViewById(R.id.input_rating).setVisibility(View.GONE);
                }
                // Comments and the comment box appear only for entries the server has a positive
                // version for, matching the pull in onActivityCreated.
                if(getLogEntry().serverVersion > 0){
                    mCommentsViewGroup.setVisibility(View.VISIBLE);
                    findViewById(R.id.group_post_comment).setVisibility(View.VISIBLE);
                }else{
                    mCommentsViewGroup.setVisibility(View.GONE);
                    findViewById(R.id.group_post_comment).setVisibility(View.GONE);
                }
                if(mOwnedSpike){
                    findViewById(R.id.btn_follow).setVisibility(View.GONE);
                }
                findViewById(R.id.btn_delete).setVisibility(View.GONE);
                findViewById(R.id.btn_gps_update).setVisibility(View.GONE);
                findViewById(R.id.btn_gps_stopUpdating).setVisibility(View.GONE);
                findViewById(R.id.progress_gps).setVisibility(View.GONE);

                findViewById(R.id.img_avatar).setVisibility(View.VISIBLE);
                findViewById(R.id.text_username).setVisibility(View.VISIBLE);
                findViewById(R.id.text_tags).setVisibility(View.VISIBLE);
                findViewById(R.id.group_time_display).setVisibility(View.VISIBLE);
                findViewById(R.id.group_share_buttons).setVisibility(View.VISIBLE);
                break;
            case edit:
                inputTitle.setTextColor(getResources().getColor(android.R.color.black));
                inputTitle.setTypeface(inputTitle.getTypeface(), Typeface.NORMAL);
                findViewById(R.id.input_tags).setVisibility(
                        Utils.isEmptyString(ViewHelper.getViewText(R.id.input_tags, this)) && !mUserHasPrivacyPrivate
                                ? View.GONE : View.VISIBLE);
                inputNote.setTextSize(18);
                inputNote.setVisibility(View.VISIBLE);
                inputNoteLayout.bottomMargin = 0;
                findViewById(R.id.input_locationTags).setVisibility(View.VISIBLE);
                findViewById(R.id.input_rating).setVisibility(View.VISIBLE);
                mCommentsViewGroup.setVisibility(View.GONE);
                findViewById(R.id.btn_follow).setVisibility(View.GONE);
                findViewById(R.id.group_post_comment).setVisibility(View.GONE);
                findViewById(R.id.btn_delete).setVisibility(View.VISIBLE);

                findViewById(R.id.img_avatar).setVisibility(View.GONE);
                findViewById(R.id.text_username).setVisibility(View.GONE);
                findViewById(R.id.text_tags).setVisibility(View.GONE);
                findViewById(R.id.group_time_display).setVisibility(View.GONE);
                findViewById(R.id.group_share_buttons).setVisibility(View.GONE);
                break;
        }

        // The switch hides the GPS buttons in display mode, so their state is reapplied from
        // whether updates are running.
        if (mLocationGetter.isUpdatingLocation()) {
            onStartUpdatingLocation();
        }else{
            onStopUpdatingLocation();
        }

        getFragmentController().showTabBar(displayMode);
        getActivity().supportInvalidateOptionsMenu();
    }

    private void startUpdatingLocation(){
        // The timeout comes from one of two preferences chosen by network availability, with
        // defaults "120000" and "600000"; stored values must be decimal integer strings for
        // Integer.valueOf. The accepted accuracy and the 10000L argument are passed to the
        // location getter unchanged.
        int timeout = NetworkHelper.isNetworkAvailable(getActivity()) ?
                Integer.valueOf(mPref.getString("pref_key_locationStopWithNetwork", "120000"))
                :
                Integer.valueOf(mPref.getString("pref_key_locationStopWithoutNetwork",
                        "600000"));
        mLocationGetter.startUpdatingLocation(timeout, com.solnobex.Configuration.ACCEPTED_ACCURACY, 10000L);
    }

    @Override
    public void onStartUpdatingLocation() {
        if(mLocation == null){
            ViewHelper.setViewText(R.id.text_acquiringFix
                    , this
                    , NetworkHelper.isNetworkAvailable(getActivity()) ? R.string.msg_acquiringFix : R.string.msg_acquiringFixWithoutNetwork);
            findViewById(R.id.text_acquiringFix).setVisibility(View.VISIBLE);
            findViewById(R.id.text_coordinate).setVisibility(View.GONE);
        }
        findViewById(R.id.btn_gps_update).setVisibility(View.GONE);
        findViewById(R.id.btn_gps_stopUpdating).setVisibility(View.VISIBLE);
        findViewById(R.id.progress_gps).setVisibility(View.VISIBLE);
    }

    @Override
    public void onStopUpdatingLocation() {
        if(!isDetached() && isResumed()){
            findViewById(R.id.text_acquiringFix).setVisibility(View.GONE);
            findViewById(R.id.text_coordinate).setVisibility(View.VISIBLE);
            findViewById(R.id.btn_gps_stopUpdating).setVisibility(View.GONE);
            findViewById(R.id.progress_gps).setVisibility(View.GONE);
            findViewById(R.id.btn_gps_update).setVisibility(
                    (mMode != Mode.display) ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onLocationUpdated(Location newLocation) {
        mLocation = newLocation;

        if(!isDetached() && isResumed()){
            setupMap(newLocation.getLatitude(), newLocation.getLongitude(), newLocation.getAccuracy());
        }

        smartUpdateLocationTag();

    }

    @Override
    public void onLocationDetermined() {
    }

    /**
     * Runs only when the location-tag input is empty and a fix exists, so text typed by the user
     * is never replaced; the lookup runs on a background task.
     */
    private void smartUpdateLocationTag(){
        if(Utils.isEmptyString(ViewHelper.getViewText(R.id.input_locationTags, this))
                && mLocation != null){
            new LoadGeoTagTask().execute(mLocation.getLatitude(), mLocation.getLongitude());
        }
    }

    @Override
    public File createDocumentedPhotoFile(){
        File photoFile = new File(mConf.getHomeDir(), LogEntry.getPhotoFileName());
        if(!photoFile.getParentFile().exists()){
            photoFile.getParentFile().mkdirs();
        }

        try{
            if(!photoFile.exists()){
                photoFile.createNewFile();
            }
        }catch (IOException e){
            Log.e("Cannot create photo file %s", photoFile.getAbsolutePath());
            Toast.makeText(getActivity(),
                    getString(R.string.msg_createPhotoFileFailed, photoFile.getAbsolutePath())
                    , Toast.LENGTH_SHORT).show();
        }
        return photoFile;
    }


    @Override
    protected String getEmailTitle(){
        return getLogEntry().title;
    }

    @Override
    protected String getEmailBody(){
        return mShortLink;
    }

    /**
     * Both callers reach this only after mShortLink has been assigned, so the share body carries
     * the link.
     */
    private void launchShare(){
        Intent shareIntent = IntentHelper.getShareIntent(getEmailTitle(),
                getEmailBody(), getString(R.string.label_share));
        IntentHelper.startActivityWrapper(this, shareIntent);
    }

    @Override
    protected void onAddImage(File imageFile){
        mPhotoListViewGroup.appendPhoto(imageFile);
    }

    @Override
    public void postImageProcessed(File imageFile, Uri intendUri) {
        if (intendUri != null) {
            File originalFile = ImageHelper.getRealPathFromUri(
                    getActivity().getContentResolver(), intendUri);
            if (!Utils.isEmptyFile(originalFile)) {
                CameraRollIndex cameraRollIndex = new CameraRollIndex(
                        getLogEntry().entryUUID, imageFile.getName(), originalFile.getAbsolutePath());
                cameraRollIndex.save(getActivity());
            }
        }
    }

    @Override
    public void onKeyboardVisibilityChanged(boolean isShown, int visibleWidth, int visibleHeight) {
        if(mMode == Mode.display){
            getFragmentController().showTabBar(!isShown);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(mMode == Mode.edit && keyCode == KeyEvent.KEYCODE_BACK){
            mValidateBeforeShare = false;
            mEntityValidateDialogController.needSaveConfirm = true;
        }

        return super.onKeyDown(keyCode, event);
    }

    private void launchFacebookConnect(){
        // On success the token is stored in preferences, sent to the server, Facebook syndication
        // is switched on in the data fields, and the share dialog is reopened. Errors only show a
        // toast; cancelling reopens the dialog without changing syndication.
        final Facebook session = new Facebook(getString(R.string.key_facebook_app_id));
        String[] permissions = getResources().getStringArray(R.array.facebook_permissions);
        session.authorize(getActivity(), permissions, new Facebook.DialogListener() {
            @Override
            public void onFacebookError(FacebookError e) {
                Log.e("Get Facebook taken failed", e);
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError(DialogError e) {
                Log.e("Get Facebook taken failed", e);
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onComplete(Bundle values) {
                //save token locally
                SharedPreferences.Editor editor = mPref.edit();
                editor.putString("pref_facebook_token", session.getAccessToken());
                editor.commit();

                //setup server side
                SetSyndicationTokenExecutor executor = new SetSyndicationTokenExecutor(getActivity()
                        , "facebook", session.getAccessToken());
                APIRequestManager.execute(executor);

                //set local status
                setSyndication("facebook", true);
                mShareDialogController.showDialog(DIALOG_TAG_SHARE);
            }

            @Override
            public void onCancel() {
                mShareDialogController.showDialog(DIALOG_TAG_SHARE);
            }
        });
    }

    /**
     * True only when a syndication field exists, contains the provider key, and its value equals
     * "true" ignoring case.
     */
    private boolean getSyndication(String provider){
        DataField syndicationDataField = DataField.getDataField(mDataFields,
                DataField.BUILT_IN_TYPE_SYNDICATION, null);
        return (syndicationDataField != null &&
                syndicationDataField.data.containsKey(provider) &&
                syndicationDataField.data.get(provider).equalsIgnoreCase("true"));
    }

    /**
     * Creates the syndication field on first use and stores the flag as "true" or "false" under
     * the provider key.
     */
    private void setSyndication(String provider, boolean propagate){
        DataField syndicationDataField = DataField.getDataField(mDataFields,
                DataField.BUILT_IN_TYPE_SYNDICATION, null);
        if(syndicationDataField == null){
            syndicationDataField = new DataField(DataField.BUILT_IN_TYPE_SYNDICATION);
            mDataFields.add(syndicationDataField);
        }
        syndicationDataField.data.put(provider, Boolean.toString(propagate));
    }

    /**
     * The stored rating is on a scale twenty times the star count, so "70" reads as 3.5 stars. A
     * missing field or an unparsable value raises an exception that is swallowed, leaving 0.
     */
    private float getRating(){
        DataField ratingDataField = DataField.getDataField(mDataFields,
                DataField.BUILT_IN_TYPE_RATING, null);
        float rating = 0;
        try{
            rating = Float.parseFloat(ratingDataField.getStringRepresentation()) / 20f;
        }catch (Exception ignored){}
        return rating;
    }

    /**
     * Inverse of getRating: 3.5 stars times 20 rounds to 70 and is stored as the string "70"; the
     * field is created on first use.
     */
    private void setRating(float rating){
        DataField ratingDataField = DataField.getDataField(mDataFields,
                DataField.BUILT_IN_TYPE_RATING, null);
        if(ratingDataField == null){
            ratingDataField = new DataField(DataField.BUILT_IN_TYPE_RATING);
            mDataFields.add(ratingDataField);
        }
        ratingDataField.setStringRepresentation(Integer.toString(Math.round(rating * 20)));
    }

    @Override
    public void onFollowed() {
        ViewHelper.setViewText(R.id.btn_follow, getView(), R.string.label_following);
    }

    @Override
    public void onUnFollowed() {
        ViewHelper.setViewText(R.id.btn_follow, getView(), R.string.label_follow);
    }

    @Override
    public void resetUserInfoViews() {
        findViewById(R.id.btn_follow).setVisibility(View.GONE);
    }

    @Override
    public void onUserInfoRetrieve(UserInfo userInfo) {
        findViewById(R.id.btn_follow).setVisibility(View.VISIBLE);
        ViewHelper.setViewText(R.id.btn_follow, getView(),
                userInfo.following ? R.string.label_following : R.string.label_follow);
    }

    /**
     * Turns a coordinate into a location tag off the main thread; the first argument is latitude,
     * the second longitude.
     */
    private class LoadGeoTagTask extends AsyncTask<Double, Void, String> {

        @Override
        public String doInBackground(Double... coordinate) {
            return GoogleMapServiceHelper.getGeoTag(getActivity(), coordinate[0], coordinate[1]);
        }

        @Override
        public void onPostExecute(String geoTag) {
            // The tag is applied only when non-empty and the fragment is still resumed, since the
            // view may be gone by the time the lookup finishes.
            if(!Utils.isEmptyString(geoTag) && !isDetached() && isResumed()){
                ViewHelper.setViewText(R.id.input_locationTags, SpikeFragment.this, geoTag);
            }
        }
    }

    /**
     * One listener serves every button here and in the share dialog, dispatching on view id; it
     * hides the keyboard at the end unless a comment check returns early.
     */
    private View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(v.getId() == R.id.btn_gps_update){
                startUpdatingLocation();
            }else if(v.getId() == R.id.btn_gps_stopUpdating){
                mLocationGetter.stopUpdatingLocation();
            }else if(v.getId() == R.id.btn_map){
                // The map intent uses the current fix when there is one, otherwise the stored
                // coordinates.
                double latitude = mLocation == null ?
                        getLogEntry().latitude : mLocation.getLatitude();
                double longitude = mLocation == null ?
                        getLogEntry().longitude : mLocation.getLongitude();
                IntentHelper.startActivityWrapper(getActivity(),
                        IntentHelper.getMapIntent(latitude, longitude, getLogEntry().title));
            }else if(v.getId() == R.id.btn_post_comment){
                // Posting needs a login and non-empty text; the post shares the pull callback,
                // which with mPostingComments set shows progress and appends the returned
                // comments.
                if(mConf.loginType == Configuration.LoginType.Off){
                    mUtilsDialogController.showAlertDialog(getString(R.string.msg_needLogin_comments));
                    return;
                }
                String text = ViewHelper.getViewText(R.id.input_comment, mContainer);
                if(Utils.isEmptyString(text)){
                    mUtilsDialogController.showAlertDialog(getString(R.string.msg_emptyComment));
                    return;
                }else{
                    mPostingComments = true;
                    CommentsPostExecutor executor = new CommentsPostExecutor(getActivity()
                            , getLogEntry().username,  getLogEntry().serverNum, text);
                    executor.addRequestCallback(mCommentsPullingCallback);
                    APIRequestManager.execute(executor);
                }
            }else if(v.getId() == R.id.btn_delete){
                mEntityValidateDialogController.showDeletionDialog(mUri);
            }else if(v.getId() == R.id.img_avatar || v.getId() == R.id.text_username){
                // Avatar or username opens that user's feed with refresh and reset requested.
                Bundle args = new Bundle();
                ControllerArguments.setLoaderIndex(args, FeedLoader.LOADER_USER);
                ControllerArguments.setUsername(args, getLogEntry().username);
                ControllerArguments.setRefresh(args, true);
                ControllerArguments.setReset(args, true);
                getFragmentController().navigateTo("tag_feed", args, true);
            }else if(v.getId() == R.id.btn_share || v.getId() == R.id.btn_link){
                //the short link is fetched once and then reused
                if(mShortLink != null){
                    if(v.getId() == R.id.btn_share){
                        launchShare();
                    }else if(v.getId() == R.id.btn_link){
                        mShareDialogController.showDialog(DIALOG_TAG_SHORT_LINK);
                    }
                }else{
                    // Without a link, the request path depends on whether the entry is on the
                    // server yet. In insert mode it is first saved locally with what is on screen,
                    // so a row id exists for SyncForShortLinkExecutor, and mSyncForShortLink keeps
                    // that save from navigating away. Otherwise the link is requested by server
                    // number.
                    mLaunchingShare = v.getId() == R.id.btn_share;
                    RequestExecutor<String> executor;
                    if(mMode == Mode.insert){
                        mUtilsDialogController.showProgressDialog(getString(R.string.msg_gettingLink));
                        mSyncForShortLink = true;
                        //request saving right away, with what was typed and picked
                        updateEntity();
                        saveEntity();
                        executor = new SyncForShortLinkExecutor(getActivity(),
                                ContentUris.parseId(mUri), getLogEntry().entryUUID);
                        executor.addRequestCallback(mShortLinkCallback);
                    }else{
                        executor = new ShortLinkExecutor(getActivity(), getLogEntry().serverNum);
                        executor.addRequestCallback(mShortLinkCallback);
                    }
                    APIRequestManager.execute(executor);
                }
            }else if(v.getId() == R.id.btn_like){
                // Asks for the opposite of the current like state; the button stays disabled until
                // a like callback re-enables it, blocking double taps.
                SpikeLikeExecutor executor = new SpikeLikeExecutor(getActivity(), getLogEntry(), !mLikedSpike);
                executor.addRequestCallback(mLikeSpikeCallback);
                APIRequestManager.execute(executor);
                findViewById(R.id.btn_like).setEnabled(false);
            }else if(v.getId() == R.id.btn_follow){
                // Following works only after the author's user info has been retrieved; before
                // that the tap does nothing.
                UserInfo userInfo = mUserInfoGetter.getUserInfo();
                if(userInfo != null){
                    mFollowUserManager.toggleFollowState(userInfo);
                }
            }else if(v.getId() == R.id.img_avatar || v.getId() == R.id.text_username){
                Bundle args = new Bundle();
                ControllerArguments.setLoaderIndex(args, FeedLoader.LOADER_USER);
                ControllerArguments.setUsername(args, ViewHelper.getViewText(R.id.text_username, getLogEntry().username));
                ControllerArguments.setRefresh(args, true);
                ControllerArguments.setReset(args, true);
                getFragmentController().navigateTo("tag_feed", args, true);
            }
            hideKeyboard();
        }
    };

    /**
     * On success the returned state becomes mLikedSpike and picks the filled or empty icon; cancel
     * and failure only re-enable the button, failure with a toast.
     */
    private RequestExecutor.RequestCallback<Boolean> mLikeSpikeCallback = new RequestExecutor.RequestCallback<Boolean>(){

        @Override
        public void updateProgress(Integer... percentProgress) {}

        @Override
        public void updateProgressText(String... textProgress) {}

        @Override
        public void onRequestComplete(Boolean result) {

            mLikedSpike = result;

            findViewById(R.id.btn_like).setEnabled(true);
            ((ImageView)findViewById(R.id.btn_like)).setImageResource(result ? R.drawable.icon_like_filled : R.drawable.icon_like);
        }

        @Override
        public void onRequestCancelled(Boolean result) {
            findViewById(R.id.btn_like).setEnabled(true);
        }

        @Override
        public void onRequestFailed(Boolean result, String errorMsg) {
            findViewById(R.id.btn_like).setEnabled(true);
            Toast.makeText(getActivity(), errorMsg, Toast.LENGTH_SHORT).show();
        }

        @Override
        public Handler getMainHandler() {
            return mHandler;
        }
    };

    /**
     * The photo list's add buttons must carry these drawable resource ids as their view ids for
     * the camera or gallery to launch.
     */
    private View.OnClickListener mAddImageListener = new View.OnClickListener(){

        @Override
        public void onClick(View view) {
            if(view.getId() == R.drawable.btn_camera_big){
                launchCamera();
            }else if(view.getId() == R.drawable.btn_gallery_big){
                launchChoosingPhoto();
            }
        }
    };

    /**
     * Only user-initiated changes are stored, so setRating in setupViews does not write back into
     * the data fields.
     */
    private RatingBar.OnRatingBarChangeListener mRatingBarChangeListener = new RatingBar.OnRatingBarChangeListener(){

        @Override
        public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
            if(fromUser){
                setRating(rating);
            }
        }
    };

    /**
     * Opens the image viewer on the entry. Outside display mode a clone gets the working image
     * list, so unsaved photos appear without altering the entity; the tapped view's File tag, when
     * present, selects the starting index.
     */
    private View.OnClickListener mPhotoListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(getActivity(), ImageViewerActivity.class);
            intent.putExtra("extra_image_viewer_class", AsyncImageViewerFragment.class.getName());
            BaseImageEntity imageEntity;
            if(mMode != Mode.display){
                imageEntity = (BaseImageEntity)mEntity.cloneMe();
                imageEntity.setImageFiles(mImageFiles);
            }else{
                imageEntity = (BaseImageEntity)mEntity;
            }

            intent.putExtra("extra_image_entity", imageEntity);
            if(v.getTag() != null){
                intent.putExtra("extra_image_index", imageEntity.getImageIndex((File)v.getTag()));
            }
            startActivity(intent);
        }
    };

    /**
     * Creates the privacy field on first change and stores "Public", "Friends" or "Private" for
     * the checked button; any other id throws.
     */
    private RadioGroup.OnCheckedChangeListener mPrivacyCheckedChangeListener = new RadioGroup.OnCheckedChangeListener(){

        @Override
        public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
            DataField privacyDataField = DataField.getDataField(mDataFields,
                    DataField.BUILT_IN_TYPE_FEED, null);

            //lazy initialization.
            if(privacyDataField == null){
                privacyDataField = new DataField(DataField.BUILT_IN_TYPE_FEED);
                mDataFields.add(privacyDataField);
            }

            if(checkedId == R.id.btn_privacy_public){
                privacyDataField.setStringRepresentation("Public");
            }else if(checkedId == R.id.btn_privacy_friends){
                privacyDataField.setStringRepresentation("Friends");
            }else if(checkedId == R.id.btn_privacy_private){
                privacyDataField.setStringRepresentation("Private");
            }else{
                throw new UDeliveryException("Unknow privacy feed type.");
            }
        }
    };

    /**
     * Yes in the short-link dialog copies the link to the clipboard.
     */
    private DialogManager.UtilDialogCallback mCopyShortLinkDialogCallback = new DialogManager.UtilDialogCallback(){
        @Override
        public void onYes(){
            mClipboard.setText(mShortLink);
        }
    };

    /**
     * Shared by comment pulls and posts. Progress 0 opens and 100 dismisses a dialog, but only
     * while posting and resumed.
     */
    private RequestExecutor.RequestCallback<List<Comment>> mCommentsPullingCallback = new RequestExecutor.RequestCallback<List<Comment>>(){
        @Override
        public void updateProgress(Integer... percentProgress) {
            if(!isDetached() && isResumed() && mPostingComments){
                if(percentProgress.length > 0 && percentProgress[0] == 0){
                    mUtilsDialogController.showProgressDialog(
                            getString(R.string.msg_postingComment));
                }else if(percentProgress.length > 0 && percentProgress[0] == 100){
                    mUtilsDialogController.dismissProgressDialog();
                }
            }
        }

        @Override
        public void updateProgressText(String... textProgress) {

        }

        @Override
        public void onRequestComplete(List<Comment> comments) {
            if(!isDetached() && isResumed()){
                if(!Utils.isEmptyCollection(comments) || mPostingComments){
                    for(Comment comment: comments){
                        if(Utils.isEmptyString(comment.authorId) ||
                                Utils.isEmptyString(comment.authorName)){
                            continue;
                        }
                        View commentView = getLayoutInflater(null).inflate(R.layout.comment, null);
                        mCommentsViewGroup.addView(commentView, ViewHelper.newLinearLayoutWithMargin2(getResources()));
                        AsyncImageView avatarImage =
                                (AsyncImageView)commentView.findViewById(R.id.img_avatar);
                        avatarImage.setImage("avatar_" + comment.authorName, comment.getAvatarCacheFile(), comment.getAvatarUrl());
                        ViewHelper.setViewText(R.id.text_username, commentView, comment.authorName);
                        ViewHelper.setViewText(R.id.text_comment, commentView, comment.message);
                    }

                    findViewById(R.id.progress_comments).setVisibility(View.GONE);
                    findViewById(R.id.text_noCommentsYet).setVisibility(View.GONE);
                }else{
                    findViewById(R.id.progress_comments).setVisibility(View.GONE);
                    findViewById(R.id.text_noCommentsYet).setVisibility(View.VISIBLE);
                }

                mPostingComments = false;
                ViewHelper.setViewText(R.id.input_comment, mContainer, "");
            }
        }

        @Override
        public void onRequestCancelled(List<Comment> comments) {
            mPostingComments = false;
        }

        @Override
        public void onRequestFailed(List<Comment> comments, String errorMsg) {
            if(!isDetached() && isResumed()){
                Toast.makeText(getActivity(),errorMsg,Toast.LENGTH_SHORT).show();
                mPostingComments = false;
            }
        }

        @Override
        public Handler getMainHandler() {
            return mHandler;
        }
    };

    /**
     * Progress 0 opens and 100 dismisses the link dialog while resumed. On success the link is
     * cached and either sharing proceeds or the copy dialog opens, according to mLaunchingShare; a
     * new entry then moves to edit mode since it is now saved.
     */
    private RequestExecutor.RequestCallback<String> mShortLinkCallback = new RequestExecutor.RequestCallback<String>(){

        @Override
        public void updateProgress(Integer... progress) {
            if(!isDetached() && isResumed()){
                if(progress.length > 0 && progress[0] == 0){
                    mUtilsDialogController.showProgressDialog(
                            getString(R.string.msg_gettingLink));
                }else if(progress.length > 0 && progress[0] == 100) {
                    mUtilsDialogController.dismissProgressDialog();
                }
            }
        }

        @Override
        public void updateProgressText(String... textProgress) {
        }

        @Override
        public void onRequestComplete(String shortLink) {
            mShortLink = shortLink;
            if(mLaunchingShare){
                launchShare();
            }else{
                mShareDialogController.showDialog(DIALOG_TAG_SHORT_LINK);
            }

            if(mMode == Mode.insert){
                toggleMode(Mode.edit);
            }
        }

        @Override
        public void onRequestCancelled(String s) {

        }

        @Override
        public void onRequestFailed(String s, String errorMsg) {
            if(!isDetached() && isResumed()){
                Toast.makeText(getActivity(),errorMsg,Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public Handler getMainHandler() {
            return mHandler;
        }
    };

    /**
     * Builds the share dialog once and reuses it; each prepare re-evaluates whether the private
     * option is offered, which privacy button is checked, and the Facebook toggle.
     */
    private class ShareDialogController extends DialogController {
        private Dialog mShareFieldDialog;
        private ToggleButton mFacebookSyndicateButton;
        private SegmentedRadioGroup mPrivacyRadioGroup;
        private RadioButton mPrivateButton;

        public ShareDialogController(DialogManager manager) {
            super(manager);
        }

        @Override
        public Dialog prepareDialog(String tag) {
            Dialog dialog;
            if(DIALOG_TAG_SHARE.equals(tag)){
                // Created only the first time; the done, share and link listeners attached here
                // persist for the dialog's lifetime.
                if(mShareFieldDialog == null){
                    mShareFieldDialog = new Dialog(getActivity());
                    mShareFieldDialog.setContentView(R.layout.share);
                    mShareFieldDialog.setTitle(R.string.title_sharing);
                    ViewHelper.maximizeDialogWindow(mShareFieldDialog);

                    mShareFieldDialog.findViewById(R.id.btn_done).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            mShareDialogController.dismissDialog(DIALOG_TAG_SHARE);
                            // Done closes the dialog and saves without the confirmation prompt,
                            // through the base class's check-and-save path.
                            mEntityValidateDialogController.needSaveConfirm = false;
                            checkUpdateAndSaveEntity();
                        }
                    });

                    // The dialog's share and link buttons reuse the fragment's click listener, so
                    // they behave like the buttons on the detail screen.
                    mShareFieldDialog.findViewById(R.id.btn_share).setOnClickListener(mClickListener);
                    mShareFieldDialog.findViewById(R.id.btn_link).setOnClickListener(mClickListener);
                    mPrivateButton = (RadioButton) mShareFieldDialog.findViewById(R.id.btn_privacy_private);
                }

                mPrivacyRadioGroup = ((SegmentedRadioGroup)mShareFieldDialog.findViewById(R.id.group_privacy));
                final DataField privacyDataField = DataField.getDataField(mDataFields, DataField.BUILT_IN_TYPE_FEED, null);

                //the private option is only offered when allowed or already in use
                ViewHelper.removeViewFromParent(mPrivateButton);
                if(mUserHasPrivacyPrivate
                        || (mMode == Mode.edit && privacyDataField == null)
                        || (privacyDataField != null && "Private".equals(privacyDataField.getStringRepresentation()))){
                    mPrivacyRadioGroup.addView(mPrivateButton);         //add private button
                }
                mPrivacyRadioGroup.updateButtonsStyle();

                // The listener is installed before check(), so a check() that changes the
                // selection writes the default into the privacy field, creating it if absent.
                mPrivacyRadioGroup.setOnCheckedChangeListener(mPrivacyCheckedChangeListener);
                if(privacyDataField != null){
                    if("Public".equals(privacyDataField.getStringRepresentation())){
                        mPrivacyRadioGroup.check(R.id.btn_privacy_public);
                    }else if("Friends".equals(privacyDataField.getStringRepresentation())){
                        mPrivacyRadioGroup.check(R.id.btn_privacy_friends);
                    }else if("Private".equals(privacyDataField.getStringRepresentation())){
                        mPrivacyRadioGroup.check(R.id.btn_privacy_private);
                    }
                }else{
                    // deal with unset data field.
                    if(mMode == Mode.edit) {
                        mPrivacyRadioGroup.check(R.id.btn_privacy_private);
                    }else{
                        mPrivacyRadioGroup.check(R.id.btn_privacy_public);
                    }
                }

                mFacebookSyndicateButton = (ToggleButton) mShareFieldDialog.findViewById(R.id.btn_facebook_syndicate);
                // The toggle starts from the stored syndication flag.
                mFacebookSyndicateButton.setChecked(getSyndication("facebook"));
                mFacebookSyndicateButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                        // Switching on without a stored token starts the Facebook login instead;
                        // the flag is set only when the login completes.
                        String fb_token = mPref.getString("pref_facebook_token", null);
                        if(Utils.isEmptyString(fb_token) && isChecked){
                            launchFacebookConnect();
                        }else{
                            setSyndication("facebook", isChecked);
                        }
                    }
                });

                dialog = mShareFieldDialog;
            }else if(DIALOG_TAG_SHORT_LINK.equals(tag)){
                // Yes/no dialog showing the link in its message; the yes button copies it through
                // mCopyShortLinkDialogCallback.
                dialog = getManager().getYesNoDialog(tag, null,
                        getString(R.string.msg_copyLink, mShortLink), getString(R.string.label_copy),
                        getString(R.string.label_ok), true, mCopyShortLinkDialogCallback);
            }else{
                // Only the two dialog tags above are supported.
                throw new UDeliveryException("Unknown dialog tag");
            }

            return dialog;
        }
    }
}
