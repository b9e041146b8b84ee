package bitmaps;

import android.content.Context;
import android.graphics.Bitmap;

import com.qozix.tileview.tiles.Tile;

/**
 * Stand-in for TileView's BitmapProvider (not served): gives the bitmap of a tile.
 */
public interface TileBitmapSource {
    Bitmap getBitmap(Tile tile, Context context);
}
