package hotspot;

import android.graphics.Region;

/**
 * Stand-in for TileView's HotSpot (not served): a region in scheme coordinates with a tag and a tap listener.
 */
public class Hotspot extends Region {

    public interface HotspotListener {
        void onHotspotTap(Hotspot hotspot, int x, int y);
    }

    private Object tag;
    private HotspotListener listener;

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public HotspotListener getHotspotTapListener() {
        return listener;
    }

    public void setHotspotTapListener(HotspotListener listener) {
        this.listener = listener;
    }
}
