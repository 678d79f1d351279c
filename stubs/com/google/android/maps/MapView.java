// Stand-in for the Google Maps v1 add-on's MapView: keeps zoom, centre and overlays; draws no tiles.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/** A Web Mercator view: at zoom z the world is 256 * 2^z pixels wide. */
public class MapView extends ViewGroup {
    private static final int MIN_ZOOM = 1;
    private static final int MAX_ZOOM = 21;

    private final MapController mController = new MapController(this);
    private final List<Overlay> mOverlays = new ArrayList<Overlay>();
    private volatile int mZoom = MIN_ZOOM;
    private volatile GeoPoint mCenter = new GeoPoint(0, 0);
    private int[] mPendingSpan;
    private final int mTouchSlop;
    private float mDownX, mDownY, mLastX, mLastY;
    private boolean mDragging;

    public MapView(Context context, String apiKey) {
        // Ignores apiKey and runs in any Activity; the add-on's MapView works only inside a
        // MapActivity and fetches its tiles with the key.
        super(context);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public MapController getController() {
        return mController;
    }

    /** The live list of overlays, drawn and asked about touches in order (last on top). */
    public List<Overlay> getOverlays() {
        return mOverlays;
    }

    public int getZoomLevel() {
        return mZoom;
    }

    public GeoPoint getMapCenter() {
        return mCenter;
    }

    int setZoom(int zoom) {
        mZoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
        moved();
        return mZoom;
    }

    void setCenter(GeoPoint center) {
        mCenter = center;
        moved();
    }

    void zoomToSpan(int latSpanE6, int lonSpanE6) {
        int w = getWidth(), h = getHeight();
        if (w == 0 || h == 0) {
            // Not laid out yet: applied at the first layout.
            mPendingSpan = new int[] {latSpanE6, lonSpanE6};
            return;
        }
        double lat = mCenter.getLatitudeE6() / 1E6;
        double dy = mercatorY(lat - latSpanE6 / 2E6) - mercatorY(lat + latSpanE6 / 2E6);
        double dx = lonSpanE6 / 360E6;
        int zoom = MAX_ZOOM;
        while (zoom > MIN_ZOOM && (dx * worldSize(zoom) > w || dy * worldSize(zoom) > h)) {
            zoom--;
        }
        setZoom(zoom);
    }

    private void moved() {
        // The controller may be called from any thread; layout and drawing happen on the UI thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            requestLayout();
            invalidate();
        } else {
            post(new Runnable() {
                @Override
                public void run() {
                    requestLayout();
                    invalidate();
                }
            });
        }
    }

    private static double worldSize(int zoom) {
        return 256.0 * (1 << zoom);
    }

    /** Mercator y of a latitude, 0 at the top of the world and 1 at the bottom. */
    private static double mercatorY(double latDegrees) {
        double lat = Math.toRadians(Math.max(-85.05, Math.min(85.05, latDegrees)));
        return 0.5 - Math.log(Math.tan(Math.PI / 4 + lat / 2)) / (2 * Math.PI);
    }

    /** Screen pixel of a point for the current centre and zoom. */
    Point toPixels(GeoPoint g, Point out) {
        // toPixels and fromPixels live on MapView here; the add-on offers them on the Projection
        // that getProjection() returns.
        if (out == null) {
            out = new Point();
        }
        double size = worldSize(mZoom);
        GeoPoint c = mCenter;
        double x = (g.getLongitudeE6() - c.getLongitudeE6()) / 360E6 * size;
        double y = (mercatorY(g.getLatitudeE6() / 1E6) - mercatorY(c.getLatitudeE6() / 1E6)) * size;
        out.set((int) Math.round(x + getWidth() / 2.0), (int) Math.round(y + getHeight() / 2.0));
        return out;
    }

    /** The point shown at a screen pixel. */
    GeoPoint fromPixels(float px, float py) {
        double size = worldSize(mZoom);
        GeoPoint c = mCenter;
        double lon = c.getLongitudeE6() / 1E6 + (px - getWidth() / 2.0) / size * 360;
        double y = mercatorY(c.getLatitudeE6() / 1E6) + (py - getHeight() / 2.0) / size;
        double lat = Math.toDegrees(Math.atan(Math.sinh((0.5 - y) * 2 * Math.PI)));
        return new GeoPoint((int) Math.round(lat * 1E6), (int) Math.round(lon * 1E6));
    }

    private Overlay[] overlays() {
        return mOverlays.toArray(new Overlay[0]);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measureChildren(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (mPendingSpan != null && r > l && b > t) {
            int[] span = mPendingSpan;
            mPendingSpan = null;
            zoomToSpan(span[0], span[1]);
        }
        Point p = new Point();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            int w = child.getMeasuredWidth(), h = child.getMeasuredHeight();
            int left = 0, top = 0;
            if (child.getLayoutParams() instanceof LayoutParams) {
                LayoutParams lp = (LayoutParams) child.getLayoutParams();
                if (lp.point != null) {
                    toPixels(lp.point, p);
                } else {
                    p.set(0, 0);
                }
                left = p.x + lp.x;
                top = p.y + lp.y;
                int hg = lp.alignment & Gravity.HORIZONTAL_GRAVITY_MASK;
                int vg = lp.alignment & Gravity.VERTICAL_GRAVITY_MASK;
                left -= hg == Gravity.CENTER_HORIZONTAL ? w / 2 : hg == Gravity.RIGHT ? w : 0;
                top -= vg == Gravity.CENTER_VERTICAL ? h / 2 : vg == Gravity.BOTTOM ? h : 0;
            }
            child.layout(left, top, left + w, top + h);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        for (Overlay o : overlays()) {
            // Only the non-shadow pass runs; the add-on calls every overlay with shadow true
            // first, then again with false.
            o.draw(canvas, this, false);
        }
        super.dispatchDraw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        Overlay[] overlays = overlays();
        for (int i = overlays.length - 1; i >= 0; i--) {
            if (overlays[i].onTouchEvent(e, this)) {
                return true;
            }
        }
        if (!isClickable()) {
            return false;
        }
        float x = e.getX(), y = e.getY();
        switch (e.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            mDownX = x;
            mDownY = y;
            mDragging = false;
            break;
        case MotionEvent.ACTION_MOVE:
            if (!mDragging && Math.hypot(x - mDownX, y - mDownY) > mTouchSlop) {
                mDragging = true;
            }
            if (mDragging) {
                // Panning: the point under the finger stays under it.
                setCenter(fromPixels(getWidth() / 2f + mLastX - x, getHeight() / 2f + mLastY - y));
            }
            break;
        case MotionEvent.ACTION_UP:
            if (!mDragging) {
                GeoPoint p = fromPixels(x, y);
                for (int i = overlays.length - 1; i >= 0; i--) {
                    if (overlays[i].onTap(p, this)) {
                        break;
                    }
                }
            }
            break;
        }
        mLastX = x;
        mLastY = y;
        return true;
    }

    /** Places a child at a map point, shifted by (x, y) pixels and aligned by Gravity bits. */
    public static class LayoutParams extends ViewGroup.LayoutParams {
        public static final int BOTTOM_CENTER = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;

        final GeoPoint point;
        final int x;
        final int y;
        final int alignment;

        public LayoutParams(int width, int height, GeoPoint point, int x, int y, int alignment) {
            super(width, height);
            this.point = point;
            this.x = x;
            this.y = y;
            this.alignment = alignment;
        }
    }
}
