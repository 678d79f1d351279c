/*
 * Shows log entries as flag markers on a Google map and opens one reusable info bubble for a
 * tapped marker. setItems swaps in a new list, has each item load its marker, calls populate so
 * the base overlay re-reads size and createItem, and can fit the view around all points. A tap
 * fills the bubble from the item's log entry and pins it to that point; any touch on the map
 * removes it again.
 */
package com.solnobex.view;

import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import com.solnobex.R;
import com.solnobex.activity.FragmentController;
import com.solnobex.entity.LogEntryResources;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.cybemex.common.util.ViewHelper;

import java.util.ArrayList;

public class FlagMapOverlay extends ItemizedOverlay<OverlayItem> {
    /**
     * Source for size and createItem; populate must run after it changes or the overlay keeps
     * showing the old items.
     */
    private ArrayList<FlagOverlayItem> mItems = new ArrayList<FlagOverlayItem>();
    private MapView mMapView;
    private FragmentController mFragmentContrller;
    private View mBubble;

    public FlagMapOverlay(MapView map, Drawable marker, FragmentController fragmentController) {
        super(boundLeftBottom(marker));
        mMapView = map;
        mFragmentContrller = fragmentController;
        mBubble = mFragmentContrller.getActivity().getLayoutInflater().inflate(R.layout.map_bubble, null);
        populate();
    }

    public void setItems(ArrayList<FlagOverlayItem> items, boolean resetZoom) {
        for (FlagOverlayItem item : items) {
            // Each item uses its cached flag image or starts a download, keeping the overlay's
            // default marker until a flag image is set.
            item.setMarker();
        }
        mItems = items;
        populate();

        // Without items there is no region to fit, so the viewport stays.
        if (resetZoom && !mItems.isEmpty()) {

            int maxLat = Integer.MIN_VALUE, minLat = Integer.MAX_VALUE, maxLong = Integer.MIN_VALUE,
                    minLong = Integer.MAX_VALUE;
            for (OverlayItem showItem : mItems) {
                int lat = showItem.getPoint().getLatitudeE6();
                int lng = showItem.getPoint().getLongitudeE6();
                maxLat = Math.max(lat, maxLat);
                minLat = Math.min(lat, minLat);
                maxLong = Math.max(lng, maxLong);
                minLong = Math.min(lng, minLong);
            }

            // Pads the span by 20% so edge markers are not drawn on the border. Example: latitudes
            // 10,000,000 and 20,000,000 give a center of 15,000,000 and a span of 12,000,000.
            double fitFactor = 1.2;
            mMapView.getController()
                    .animateTo(new GeoPoint((maxLat + minLat) / 2, (maxLong + minLong) / 2));
            // Spans are in microdegrees, so the caps keep the request within 100 degrees of
            // latitude and 200 of longitude.
            mMapView.getController().zoomToSpan(Math.min((int) (Math.abs(maxLat - minLat) * fitFactor), 100000000),
                    Math.min((int) (Math.abs(maxLong - minLong) * fitFactor), 200000000));
        }

    }

    public ArrayList<FlagOverlayItem> getItems() {
        return mItems;
    }

    @Override
    public int size() {
        return (mItems.size());
    }

    @Override
    protected OverlayItem createItem(int i) {
        return (mItems.get(i));
    }

    public void callPopulate() {
        this.populate();
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        // Passes false for shadow on every pass, so markers are never drawn with a shadow.
        super.draw(canvas, mapView, false);
    }

    @Override
    protected boolean onTap(int i) {
        final FlagOverlayItem item = mItems.get(i);
        // The one bubble view is refilled on each tap, so every field it shows must be set or
        // hidden here.
        ViewHelper.setViewText(R.id.text_title, mBubble, item.getLogEntry().getTitle());

        AsyncImageView previewImage = (AsyncImageView) mBubble.findViewById(R.id.img_photo);
        if (item.getLogEntry().getImageCount() > 0) {
            LogEntryResources entryResource = new LogEntryResources(mMapView.getContext().getResources(),
                    item.getLogEntry());
            previewImage.setVisibility(View.VISIBLE);
            // The preview is limited to 40 by 30; with no images the view is hidden so a previous
            // entry's photo does not linger.
            previewImage.getAdapter().setBoundWidth(40);
            previewImage.getAdapter().setBoundHeight(30);
            previewImage.setImage(entryResource.getPreviewImageFile().getName(), "view_stack_feed",
                    entryResource.getPreviewImageFile(), entryResource.getPreviewImageUrl());
        } else {
            previewImage.setVisibility(View.GONE);
        }

        mBubble.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle argument = new Bundle();
                argument.putSerializable("argument_entity", item.getLogEntry());
                argument.putString("argument_action", Intent.ACTION_VIEW);
                mFragmentContrller.navigateTo("tag_spike", argument, true);
            }
        });

        // Anchors the bubble's bottom center at the item's point, shifted by the dimension
        // offsets.
        MapView.LayoutParams mapLayoutParam = new MapView.LayoutParams(MapView.LayoutParams.WRAP_CONTENT,
                MapView.LayoutParams.WRAP_CONTENT, item.getPoint(),
                mMapView.getContext().getResources().getDimensionPixelSize(R.dimen.map_bubble_offset_x),
                mMapView.getContext().getResources().getDimensionPixelSize(R.dimen.map_bubble_offset_y),
                MapView.LayoutParams.BOTTOM_CENTER);

        // A view can have only one parent, so the bubble is detached from its previous spot before
        // being added again.
        ViewHelper.removeViewFromParent(mBubble);
        mMapView.addView(mBubble, mapLayoutParam);
        return true;
    }

    /** when user touch map, bubble should reset */
    @Override
    public boolean onTouchEvent(MotionEvent e, MapView mapView) {
        // Returning false leaves the event to the map and other overlays, so panning and taps
        // still work.
        resetBubble();
        return false;
    }

    public void resetBubble() {
        ViewHelper.removeViewFromParent(mBubble);
    }

    /**
     * Utility function that calculates the object bounds and decides the offset for the origin of the marker.
     * 
     * @param drawable The Drawable to be used for the marker.
     * @return The assigned Drawable.
     */
    public static Drawable boundLeftBottom(Drawable drawable) {
        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();
        // Bounds run from -height to 0, placing the image above the anchor with its bottom-left
        // corner on the point; the same drawable is returned.
        drawable.setBounds(0, -height, width, 0);
        return drawable;
    }
}
