/*
 * Shows the live camera feed on a surface view, driven by the surface callbacks registered in the
 * constructor. surfaceCreated releases any camera still held, opens the default camera and binds
 * it to the new surface. surfaceChanged sets the display orientation and starts the preview, and
 * surfaceDestroyed stops and releases the camera. The camera field is null whenever opening failed
 * or the surface is gone, and surfaceChanged checks it before use.
 */
package com.dordafen.metro;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
	public Camera camera = null;
	boolean previewing = false;
	SurfaceHolder surfaceHolder;

	public CameraPreview(Context context) {
		super(context);
		surfaceHolder = getHolder();
		surfaceHolder.addCallback(this);
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}

	/**
	 * Any failure, including a null camera, is only logged and leaves previewing as it was.
	 */
	public void startPreview() {
		try {
			camera.setPreviewDisplay(surfaceHolder);
			camera.startPreview();
			previewing = true;
		} catch(Exception e) {
			android.util.Log.d("", "Cannot start preview", e);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		if (camera == null) {
			return;
		}

		// The running preview is stopped so it can be restarted below with the new orientation.
		if (previewing) {
			camera.stopPreview();
		}

		android.hardware.Camera.CameraInfo info =
			new android.hardware.Camera.CameraInfo();
		android.hardware.Camera.getCameraInfo(0, info);
		WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
		int rotation = windowManager.getDefaultDisplay().getRotation();
		int degrees = 0;
		switch(rotation) {
			case Surface.ROTATION_0:
				degrees = 0;
				break;
			case Surface.ROTATION_90:
				degrees = 90;
				break;
			case Surface.ROTATION_180:
				degrees = 180;
				break;
			case Surface.ROTATION_270:
				degrees = 270;
				break;
		}

		// Front camera, e.g. sensor orientation 270 at display rotation 90: (270+90)%360 = 0, then
		// (360-0)%360 = 0, the subtraction compensating for the mirrored image. Back camera, e.g.
		// orientation 90 at rotation 0: (90-0+360)%360 = 90.
		int result;
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			result = (info.orientation + degrees) % 360;
			result = (360 - result) % 360;
		} else {
			result = (info.orientation - degrees + 360) % 360;
		}
		camera.setDisplayOrientation(result);

		startPreview();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			if (camera != null) {
				try {
					camera.stopPreview();
				} catch (Exception e) {
					// ignored
				}
				try {
					camera.release();
				} catch (Exception e) {
					// ignored
				}
				camera = null;
			}
			camera = Camera.open();
			camera.setPreviewDisplay(holder);
		} catch (Exception exception){
			try {
				if (camera != null) {
					try {
						camera.stopPreview();
					} catch (Exception e) {
						// ignored
					}
					try {
						camera.release();
					} catch (Exception e) {
						// ignored
					}
					camera = null;
				}
			} catch (Exception exception2) {
				// ignored
			}
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		try {
			if (camera != null) {
				try {
					camera.stopPreview();
				} catch (Exception e) {
					// ignored
				}
				try {
					camera.release();
				} catch (Exception e) {
					// ignored
				}
				camera = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
