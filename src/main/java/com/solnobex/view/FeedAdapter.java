/*
 * Binds log entries to recycled feed rows: getView fills a cached ViewHolder with text, privacy
 * and counter views, and starts image loads for the avatar, photo preview, static map and flag
 * through each AsyncImageView's adapter. Entries not yet on the server also show an upload
 * indicator, driven by the row's single UploadingFeedItemCallback attached to the running
 * ShareSpikeExecutor found by entry UUID. Because rows are reused, each bind first detaches the
 * row from its earlier executor and sets the per-load image settings again.
 */
package com.solnobex.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.solnobex.R;
import com.solnobex.entity.LogEntryResources;
import com.solnobex.entity.UserInfo;
import com.cybemex.common.sync.RequestExecutor;
import com.cybemex.common.util.SafeBitmapDrawable;
import com.cybemex.common.util.Utils;
import com.welrinia.gpslog.entity.DataField;
import com.welrinia.gpslog.entity.LogEntry;
import com.welrinia.gpslog.service.ShareSpikeExecutor;

import java.util.List;

/**
 * List adapter showing log entries in the feed, bound to a ViewHolder class.
 */
public class FeedAdapter extends ArrayAdapter<LogEntry> {
    private final LayoutInflater mInflater;
    /**
     * Loaded once at construction and not reread here; the privacy icon compares its id with each
     * entry's userId.
     */
    private UserInfo mCurrentUser;
    /**
     * Main-looper handler shared by every row's upload callback and returned from getMainHandler.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    public FeedAdapter(Context context) {
        super(context, R.layout.feed_ltem);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mCurrentUser = UserInfo.load(context);
    }

    /**
     * Replaces the whole contents, adding entries one by one in list order; an empty list just
     * clears it.
     */
    public void setData(List<LogEntry> data) {
        clear();
        if (!Utils.isEmptyCollection(data)) {
            for (LogEntry post : data) {
                add(post);
            }
        }
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        // Get our view holder.
        ViewHolder holder;
        // The first use of a row inflates the layout and caches every child view in a ViewHolder
        // stored as the view's tag, so later binds of the recycled view skip findViewById.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.feed_ltem, parent, false);
            holder = new ViewHolder();
            holder.groupUploadIndicator = (ViewGroup) convertView.findViewById(R.id.group_upload_indecator);
            holder.progressUploading = (ProgressBar) convertView.findViewById(R.id.progress_uploading);
            holder.textUploadingState = (TextView) convertView.findViewById(R.id.text_uploadingState);
            holder.textTitle = (TextView) convertView.findViewById(R.id.text_title);
            holder.textUsername = (TextView) convertView.findViewById(R.id.text_username);
            holder.imgAvatar = (AsyncImageView) convertView.findViewById(R.id.img_avatar);
            holder.groupMapPhoto = (ViewGroup) convertView.findViewById(R.id.group_map_photo);
            holder.imgPhoto = (AsyncImageView) convertView.findViewById(R.id.img_photo);
            holder.imgMap = (AsyncImageView) convertView.findViewById(R.id.img_map);
            holder.imgMapFlag = (AsyncImageView) convertView.findViewById(R.id.img_map_flag);
            holder.groupMapLarge = (ViewGroup) convertView.findViewById(R.id.group_map_large);
            holder.imgMapLarge = (AsyncImageView) convertView.findViewById(R.id.img_map_large);
            holder.imgMapFlagLarge = (AsyncImageView) convertView.findViewById(R.id.img_map_flag_large);
            holder.textNote = (TextView) convertView.findViewById(R.id.text_note);
            holder.imgPrivacy = (ImageView) convertView.findViewById(R.id.img_privacy);
            holder.textTags = (TextView) convertView.findViewById(R.id.text_tags);
            holder.textCommentCount = (TextView) convertView.findViewById(R.id.text_comments_count);
            holder.imgComments = (ImageView) convertView.findViewById(R.id.img_comments);
            holder.textPhotoCount = (TextView) convertView.findViewById(R.id.text_photo_count);
            holder.imgCamera = (ImageView) convertView.findViewById(R.id.img_camera);
            holder.textTimeAgo = (TextView) convertView.findViewById(R.id.text_time_ago);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        LogEntry entry = getItem(position);
        LogEntryResources entryResources = new LogEntryResources(getContext().getResources(), entry);
        // imgCount chooses the layout below: any image shows the preview-plus-map group, none
        // shows the large map.
        int imgCount = entry.getImageCount();

        // A row follows one upload at a time: the one of the entry it showed before lets it go.
        if (holder.uploadExecutor != null) {
            // Without this, the old entry's executor would keep writing progress into views that
            // now show a different entry.
            holder.uploadExecutor.removeRequestCallback(holder.uploadCallback);
            holder.uploadExecutor = null;
        }

        // Entries with a serverVersion of zero or below get the upload indicator; the row follows
        // progress only while a ShareSpikeExecutor for their UUID exists.
        if (entry.serverVersion <= 0) {
            holder.groupUploadIndicator.setVisibility(View.VISIBLE);

            ShareSpikeExecutor executor = ShareSpikeExecutor.getExecutor(entry.entryUUID);
            if (executor != null) {
                // The holder's one callback is pointed at this row's views before registering, and
                // the executor is remembered so the next bind can unregister it.
                UploadingFeedItemCallback callback = holder.uploadCallback;
                callback.mProgressBar = holder.progressUploading;
                callback.mProgressText = holder.textUploadingState;
                executor.addRequestCallback(callback);
                holder.uploadExecutor = executor;
            } else {
                holder.textUploadingState.setText(R.string.label_shareToSolnobex);
            }

        } else {
            holder.groupUploadIndicator.setVisibility(View.GONE);
        }

        holder.textTitle.setText(entry.title);
        holder.textUsername.setText(entry.username);

        // The image name becomes the view tag and the download key, so rows of one username can
        // share an avatar download, and a recycled row ignores a download finishing under its old
        // name.
        holder.imgAvatar.setImage("avatar_" + entry.username, "view_stack_feed", UserInfo.getAvatarCacheFile(entry),
                UserInfo.getAvatarUrl(entry));

        if (imgCount > 0) { // Set the photo image
            holder.groupMapPhoto.setVisibility(View.VISIBLE);
            holder.groupMapLarge.setVisibility(View.GONE);
            // The adapter clears bounds and download file after each finished, failed or cancelled
            // load, so they are set again on every bind before setImage.
            holder.imgPhoto.getAdapter().setBoundWidth(getContext().getResources().getDimensionPixelSize(R.dimen.image_preview_width));
            holder.imgPhoto.getAdapter().setBoundHeight(getContext().getResources().getDimensionPixelSize(R.dimen.image_preview_height));
            // Mask gravity and direction survive the adapter's reset and so persist on the view; a
            // nonzero gravity plus a direction turns masking on.
            holder.imgPhoto.getAdapter().setMaskGravity(Gravity.LEFT);
            holder.imgPhoto.getAdapter().setMaskDirection(MaskedBitmapDrawable.Direction.Out);
            // The adapter tries this cached preview first, then the entry's first documented
            // image, and downloads the preview URL into this file only when both are empty.
            holder.imgPhoto.getAdapter().setDownloadFile(entryResources.getPreviewImageFile());
            holder.imgPhoto.setImage(entryResources.getPreviewImageFileName(), "view_stack_feed", entry.getDocumentedImageFiles().get(0), entryResources.getPreviewImageUrl());

            holder.imgMap.getAdapter().setLoadingImageRes(R.drawable.masked_map_placeholder);
            holder.imgMap.getAdapter().setMaskGravity(Gravity.RIGHT);
            holder.imgMap.getAdapter().setMaskDirection(MaskedBitmapDrawable.Direction.In);
            holder.imgMap.setImage(entry.entryUUID + "_map", "view_stack_feed", entryResources.getStaticMapFile(false), entryResources.getStaticMapUrl(false));
            // The flag key is per user id, so entries of one user can share one flag download.
            holder.imgMapFlag.setImage("flag_" + Long.toString(entry.userId), "view_stack_feed", UserInfo.getFlagCacheFile(entry), UserInfo.getFlagUrl(entry));

        } else { // Set the large map
            holder.groupMapPhoto.setVisibility(View.GONE);
            holder.groupMapLarge.setVisibility(View.VISIBLE);
            holder.imgMapLarge.getAdapter().setLoadingImageRes(R.drawable.map_large_placeholder);
            // The _bigmap suffix keeps the large map's tag and download key apart from the small
            // _map image of the same entry.
            holder.imgMapLarge.setImage(entry.entryUUID + "_bigmap", "view_stack_feed", entryResources.getStaticMapFile(true), entryResources.getStaticMapUrl(true));
            holder.imgMapFlagLarge.setImage("flag_" + Long.toString(entry.userId), "view_stack_feed", UserInfo.getFlagCacheFile(entry), UserInfo.getFlagUrl(entry));
        }

        if (!Utils.isEmptyString(entry.note)) { // Set note
            holder.textNote.setVisibility(View.VISIBLE);
            holder.textNote.setText(entry.note);
        } else {
            holder.textNote.setVisibility(View.GONE);
        }

        // The privacy icon appears only on the current user's own entries; a feed data field that
        // is missing or set to Private shows the private icon.
        if (mCurrentUser == null || Long.parseLong(mCurrentUser.id) != entry.userId) {
            holder.imgPrivacy.setVisibility(View.GONE);

        } else {
            holder.imgPrivacy.setVisibility(View.VISIBLE);
            DataField dataField = DataField.getDataField(entry.getDataFields(), DataField.BUILT_IN_TYPE_FEED, null);

            if (dataField == null || "Private".equals(dataField.getStringRepresentation())) {
                holder.imgPrivacy.setImageDrawable(new SafeBitmapDrawable(convertView.getResources(), R.drawable.feed_privacy_private));
            } else if ("Public".equals(dataField.getStringRepresentation())) {
                holder.imgPrivacy.setImageDrawable(new SafeBitmapDrawable(convertView.getResources(), R.drawable.feed_privacy_public));
            } else if ("Friends".equals(dataField.getStringRepresentation())) {
                holder.imgPrivacy.setImageDrawable(new SafeBitmapDrawable(convertView.getResources(), R.drawable.feed_privacy_friends));
            }
        }

        // Show the tags of the entry
        if (Utils.isEmptyString(entry.tags) && Utils.isEmptyString(entry.locTags)) {
            // The subtitle is shown when either tags or location tags are present; clearing it
            // otherwise keeps a recycled row from showing another entry's tags.
            holder.textTags.setText("");
        } else {
            holder.textTags.setText(entry.getSubTitle());
        }

        if (entry.commentCount > 0) {
            holder.textCommentCount.setText(Integer.toString(entry.commentCount));
            holder.imgComments.setVisibility(View.VISIBLE);
        } else {
            holder.textCommentCount.setText("");
            holder.imgComments.setVisibility(View.GONE);
        }

        if (imgCount > 1) {
            // The first image is shown as the preview, so the counter shows the rest: 3 images
            // give "+2", while 1 or 0 hides the camera icon.
            holder.textPhotoCount.setText("+" + (imgCount - 1));
            holder.imgCamera.setVisibility(View.VISIBLE);
        } else {
            holder.textPhotoCount.setText("");
            holder.imgCamera.setVisibility(View.GONE);
        }

        // Time ago is measured from the first visit date; no visit dates leave it blank.
        holder.textTimeAgo.setText(!Utils.isEmptyCollection(entry.visitDates) ? Utils.sinceNow(getContext(), entry.visitDates.get(0)) : "");

        // Make sure to return the correct view.
        return convertView;
    }

    /**
     * Caches one row's child views plus its upload callback and the executor that callback is
     * currently registered with.
     */
    private class ViewHolder {
        ViewGroup groupUploadIndicator;
        ProgressBar progressUploading;
        TextView textUploadingState;
        TextView textTitle;
        TextView textUsername;
        AsyncImageView imgAvatar;

        ViewGroup groupMapPhoto;
        AsyncImageView imgPhoto;
        AsyncImageView imgMap;
        AsyncImageView imgMapFlag;

        ViewGroup groupMapLarge;
        AsyncImageView imgMapLarge;
        AsyncImageView imgMapFlagLarge;

        TextView textNote;
        ImageView imgPrivacy;
        TextView textTags;
        TextView textCommentCount;
        ImageView imgComments;
        TextView textPhotoCount;
        ImageView imgCamera;
        TextView textTimeAgo;
        /**
         * Created once per row and retargeted on each bind rather than replaced, so
         * removeRequestCallback can find it.
         */
        UploadingFeedItemCallback uploadCallback = new UploadingFeedItemCallback();
        ShareSpikeExecutor uploadExecutor;
    }

    /**
     * Progress listener for one row's upload; getView sets its views before registering it with an
     * executor.
     */
    private class UploadingFeedItemCallback implements RequestExecutor.RequestCallback<Long> {
        private ProgressBar mProgressBar;
        private TextView mProgressText;

        @Override
        public Handler getMainHandler() {
            return mHandler;
        }

        @Override
        public void updateProgress(Integer... args) {
            if (mProgressBar != null)
                mProgressBar.setProgress(args[0]);
        }

        @Override
        public void updateProgressText(String... args) {
            // Only args[1] is shown, so the executor must send at least two strings.
            mProgressText.setText(args[1]);
        }

        @Override
        public void onRequestComplete(Long posNum) {
            resetProgressBar();
        }

        @Override
        public void onRequestCancelled(Long posNum) {
            resetProgressBar();
        }

        @Override
        public void onRequestFailed(Long posNum, String failedMessage) {
            // The failed label stays on the row, while the executor's message appears once as a
            // toast.
            mProgressText.setText(R.string.msg_uploadFailed);
            if (getContext() != null) {
                Toast.makeText(getContext(), failedMessage, Toast.LENGTH_SHORT).show();
            }
            resetProgressBar();
        }

        private void resetProgressBar() {
            mProgressBar.setProgress(0);
            mProgressBar.setSecondaryProgress(0);
        }
    }
}
