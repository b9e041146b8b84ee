/*
 * Supplies tile bitmaps by formatting the tile's String data as a URL template with the column,
 * then the row, and loading it synchronously through Picasso. Non-String data or any failure
 * during loading yields null.
 */
package com.dordafen.metro;

import android.content.Context;
import android.graphics.Bitmap;

import bitmaps.TileBitmapSource;

import com.qozix.tileview.tiles.Tile;
import com.squareup.picasso.Picasso;

/**
 * Loads tile bitmaps with Picasso from the tile's URL template.
 */
public class PicassoTileBitmapProvider implements TileBitmapSource {

    @Override
    public Bitmap getBitmap(Tile tile, Context context) {
        Object data = tile.getData();
        if(data instanceof String) {
            String template = (String) data;
            // The template takes the column first, then the row: "tiles/%d_%d.png" with column 3
            // and row 5 gives "tiles/3_5.png".
            String url = String.format(template, tile.getColumn(), tile.getRow());
            Bitmap bitmap;
            try {
                // Picasso's get blocks and throws if called on the main thread; this and any other
                // error become null.
                bitmap = Picasso.get()
                        .load(url)
                        .get();
            } catch(Throwable e) {
                bitmap = null;
            }
            return bitmap;
        }
        return null;
    }
}
