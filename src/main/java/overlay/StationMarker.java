package overlay;

import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.map.layer.overlay.Marker;

// Offline-map marker of a station; the map screen handles its taps.
public class StationMarker extends Marker {
    /**
     * The constructor doesn't set stationId, so it stays null until assigned.
     */
    public String stationId;

    /**
     * Offsets are in pixels and shift the bitmap from the position.
     */
    public StationMarker(LatLong latLong, Bitmap bitmap, int horizontalOffset, int verticalOffset) {
        super(latLong, bitmap, horizontalOffset, verticalOffset);
    }
}
