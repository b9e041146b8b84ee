/*
 * Lets Picasso load images bundled in the app's assets. A request is served from app_images/ using
 * only the last segment of its URI path, so /a/b/map.png maps to app_images/map.png. The context
 * field must be set before Picasso calls either method.
 */
package com.dordafen.metro;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.dordafen.metro.hamburg.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;
import com.squareup.picasso.RequestHandler;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class AssetImageHandler extends RequestHandler {

	public Context context;

	@Override
	public boolean canHandleRequest(Request data) {
		boolean canHandle = false; // default: not handled

		File file = new File(data.uri.getPath());
		int fileSize = 0;

		try {
			InputStream istr = context.getAssets().open("app_images/" + file.getName());
			fileSize = istr.available();
			istr.close();
		} catch (IOException e) {
			// asset missing: not handled
		}

		// A missing asset, or one reporting no available bytes, leaves fileSize at 0, so the
		// request is declined.
		if (fileSize > 0 && fileSize < Integer.MAX_VALUE) {
			canHandle = true;
		}
		return canHandle;
	}

	@Override
	public RequestHandler.Result load(Request data, int arg1) {

		InputStream inputStream;
		Bitmap bitmap;

		try {
			String filePath = new File(data.uri.getPath()).getName();
			inputStream = context.getAssets().open("app_images/" + filePath);

			bitmap = BitmapFactory.decodeStream(inputStream);
			inputStream.close();
		} catch(IOException exception) {
			exception.printStackTrace();
			// A failed open or read still returns a bitmap, the launcher icon.
			bitmap = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);
		}

		return new RequestHandler.Result(bitmap, Picasso.LoadedFrom.DISK);
	}
}
