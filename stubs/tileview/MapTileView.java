/*
 * Layers content over ZoomPanLayout. Scaling view groups are measured at base size, scaled about
 * their top-left corner and inserted below MarkerLayout, so markers draw on top. Markers sit at
 * scheme position times scale, plus anchor times marker size. A tap becomes scheme coordinates by
 * adding the scroll and dividing by the scale. The most recently added hotspot that contains it
 * gets the tap.
 */
package tileview;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.qozix.tileview.widgets.ZoomPanLayout;

import hotspot.Hotspot;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Stand-in for TileView's TileView (not served): a ZoomPanLayout without tiles (no caller registers a
 * bitmap source) holding scaled view groups, markers placed at scheme coordinates × scale, and hotspots
 * hit-tested in scheme coordinates on a tap.
 */
public class MapTileView extends ZoomPanLayout {

    public static class HotSpotManager {
        public LinkedList<Hotspot> hotSpots = new LinkedList<>();

        public void clear() {
            hotSpots.clear();
        }

        public boolean processHit(int x, int y) {
            Iterator<Hotspot> it = hotSpots.descendingIterator();
            while (it.hasNext()) {
                Hotspot spot = it.next();
                if (spot.contains(x, y)) {
                    spot.getHotspotTapListener().onHotspotTap(spot, x, y);
                    return true;
                }
            }
            return false;
        }
    }

    private static class MarkerParams extends ViewGroup.LayoutParams {
        double x, y;
        float anchorX, anchorY;

        MarkerParams(double x, double y, float anchorX, float anchorY) {
            super(WRAP_CONTENT, WRAP_CONTENT);
            this.x = x;
            this.y = y;
            this.anchorX = anchorX;
            this.anchorY = anchorY;
        }
    }

    private class MarkerLayout extends ViewGroup {
        MarkerLayout(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            measureChildren(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
            setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                MarkerParams p = (MarkerParams) child.getLayoutParams();
                int w = child.getMeasuredWidth(), h = child.getMeasuredHeight();
                int left = (int) (p.x * getScale() + p.anchorX * w), top = (int) (p.y * getScale() + p.anchorY * h);
                child.layout(left, top, left + w, top + h);
            }
        }
    }

    private final HotSpotManager hotSpotManager = new HotSpotManager();
    private final ArrayList<View> scalingGroups = new ArrayList<>();
    private final MarkerLayout markerLayout;
    private float anchorX = -0.5f, anchorY = -1f;

    public MapTileView(Context context) {
        super(context);
        markerLayout = new MarkerLayout(context);
        addView(markerLayout);
    }

    public void setMarkerAnchorPoints(float x, float y) {
        anchorX = x;
        anchorY = y;
    }

    public void setShouldRenderWhilePanning(boolean render) {
    }

    public void registerOverlay(ZoomPanListener overlay) {
        addZoomPanListener(overlay);
    }

    public void addScalingViewGroup(ViewGroup group) {
        group.setPivotX(0);
        group.setPivotY(0);
        group.setScaleX(getScale());
        group.setScaleY(getScale());
        scalingGroups.add(group);
        addView(group, indexOfChild(markerLayout));
    }

    public void addMarker(View view, double x, double y, Float anchorX, Float anchorY) {
        MarkerParams params = new MarkerParams(x, y, anchorX == null ? this.anchorX : anchorX, anchorY == null ? this.anchorY : anchorY);
        if (view.getParent() == markerLayout) view.setLayoutParams(params);
        else markerLayout.addView(view, params);
    }

    public void removeMarker(View view) {
        markerLayout.removeView(view);
    }

    public void addHotspot(Hotspot hotspot) {
        hotSpotManager.hotSpots.add(hotspot);
    }

    public HotSpotManager getHotSpotManager() {
        return hotSpotManager;
    }

    @Override
    protected void onScaleChanged(float scale, float previous) {
        for (View group : scalingGroups) {
            group.setScaleX(scale);
            group.setScaleY(scale);
        }
        markerLayout.requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        for (View group : scalingGroups) {
            group.measure(MeasureSpec.makeMeasureSpec(getBaseWidth(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(getBaseHeight(), MeasureSpec.EXACTLY));
        }
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return hotSpotManager.processHit((int) ((getScrollX() + e.getX()) / getScale()), (int) ((getScrollY() + e.getY()) / getScale()));
    }
}
