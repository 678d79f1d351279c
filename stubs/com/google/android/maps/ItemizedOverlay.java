// Stand-in for the Google Maps v1 add-on's ItemizedOverlay: draws items' markers and reports taps on them.
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
    private final Drawable mDefaultMarker;
    private ArrayList<Item> mItems = new ArrayList<Item>();

    public ItemizedOverlay(Drawable defaultMarker) {
        mDefaultMarker = defaultMarker;
    }

    protected abstract Item createItem(int i);

    public abstract int size();

    /** Reads size() and createItem(i) again; the overlay shows only what it read last. */
    protected final void populate() {
        int n = size();
        ArrayList<Item> items = new ArrayList<Item>(n);
        for (int i = 0; i < n; i++) {
            items.add(createItem(i));
        }
        mItems = items;
    }

    /** Called when the marker of item index is tapped; true consumes the tap. */
    protected boolean onTap(int index) {
        return false;
    }

    /** Sets the bounds so that the bottom centre of the drawable sits on the point. */
    protected static Drawable boundCenterBottom(Drawable d) {
        int w = d.getIntrinsicWidth();
        d.setBounds(-w / 2, -d.getIntrinsicHeight(), w - w / 2, 0);
        return d;
    }

    private Drawable markerOf(Item item) {
        Drawable marker = item.getMarker();
        return marker != null ? marker : mDefaultMarker;
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        // Shadows are skipped; the add-on draws a shadow of each marker on the shadow pass.
        if (shadow) {
            return;
        }
        Point p = new Point();
        for (Item item : mItems) {
            Drawable marker = markerOf(item);
            if (marker == null) {
                continue;
            }
            mapView.toPixels(item.getPoint(), p);
            canvas.save();
            canvas.translate(p.x, p.y);
            marker.draw(canvas);
            canvas.restore();
        }
    }

    @Override
    public boolean onTap(GeoPoint tap, MapView mapView) {
        Point t = mapView.toPixels(tap, null);
        Point p = new Point();
        ArrayList<Item> items = mItems;
        // The last item is drawn on top, so it is hit first.
        for (int i = items.size() - 1; i >= 0; i--) {
            Drawable marker = markerOf(items.get(i));
            if (marker == null) {
                continue;
            }
            mapView.toPixels(items.get(i).getPoint(), p);
            Rect r = new Rect(marker.getBounds());
            r.offset(p.x, p.y);
            if (r.contains(t.x, t.y)) {
                return onTap(i);
            }
        }
        return false;
    }
}
