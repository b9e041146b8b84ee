/*
 * Shows metro stations on one of two maps, a Google map with interactive info windows or an
 * offline Mapsforge map rendered from a downloaded file, plus a sliding panel with details of the
 * chosen station. Station, line and transfer data are read from the JSON in
 * MyApplication.metroData. drawStations rebuilds the markers for whichever map is active, and
 * fades stations that are not on the selected route. EventBus messages, received between onStart
 * and onStop, drive route selection, the offline download and location requests. onActivityCreated
 * binds every view and sets context, so the other methods depend on it having run first. The
 * offline map is downloaded only after a rewarded video pays out; it is written to a temporary
 * file and then renamed.
 */
package com.dordafen.metro;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.appolica.interactiveinfowindow.InfoWindow;
import com.appolica.interactiveinfowindow.InfoWindowManager;
import com.appolica.interactiveinfowindow.fragment.MapInfoWindowFragment;
import com.dordafen.metro.hamburg.R;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;
import org.mapsforge.core.graphics.Paint;
import org.mapsforge.core.graphics.Style;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.Dimension;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.MapPosition;
import org.mapsforge.core.model.Point;
import org.mapsforge.core.util.LatLongUtils;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.android.layers.MyLocationOverlay;
import org.mapsforge.map.android.util.AndroidUtil;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.layer.cache.TileCache;
import org.mapsforge.map.layer.overlay.Circle;
import org.mapsforge.map.layer.overlay.Marker;
import org.mapsforge.map.layer.renderer.TileRendererLayer;
import org.mapsforge.map.model.common.Observer;
import org.mapsforge.map.reader.MapFile;
import org.mapsforge.map.rendertheme.InternalRenderTheme;

import overlay.StationMarker;

/**
 * The fragment implements the callback interfaces itself, so it receives info-window events,
 * Google marker clicks, permission results, GPS updates and Mapsforge frame-buffer changes
 * (onChange) directly.
 */
public class StationMapFragment extends Fragment implements InfoWindowManager.WindowShowListener, GoogleMap.OnMarkerClickListener, ActivityCompat.OnRequestPermissionsResultCallback,
		LocationListener, Observer {
	/**
	 * Assigned near the end of onActivityCreated and null before that; requestLocation,
	 * createMiniMap and initMapView read it.
	 */
	private Context context;
	protected LocationManager locationManager;
	/**
	 * Set when location permission is refused. The next "location" event then shows the
	 * permission-denied dialog and clears the flag.
	 */
	private boolean pendingLocationRequest = false;
	/**
	 * Limits the runtime permission request to one per fragment instance. Later calls made without
	 * permission return silently.
	 */
	private boolean permissionRequested = false;
	private InfoWindowManager infoWindowManager;
	/**
	 * Small Google map in the sliding panel with gestures turned off. It stays null until its
	 * async callback runs, so showStationDetails checks it before moving the camera.
	 */
	private GoogleMap botMap;
	/**
	 * Main Google map. It is null until onMapReady, but drawStations, onMarkerClick and the
	 * location button dereference it.
	 */
	GoogleMap infoWindowMap = null;
	/**
	 * Removed before each new Google marker selection so that only one selection circle exists.
	 */
	private com.google.android.gms.maps.model.Circle mapSelection;
	private MyLocationOverlay userLocationOverlay;
	InfoWindow activeInfoWindow;
	MapInfoWindowFragment infoWindowFragment;
	/**
	 * onLocationChanged recenters the offline map only while this is false.
	 */
	boolean followUser = false;
	private SlideDownView slideDownView;
	/**
	 * Google markers keyed by station_id. drawStations rebuilds the map, and the setFrom/setTo
	 * events use it to look up the marker to open.
	 */
	HashMap<String, com.google.android.gms.maps.model.Marker> stationMarkers = new HashMap<>();
    public MyApplication app;
	View rootView;
	/**
	 * Station currently shown in the sliding panel, or null when the panel is hidden. The mini
	 * map, navigate and full-map buttons all read it.
	 */
	String activeStationId;
	SlidingUpPanelLayout slidingPanel;
	TextView stationNameView, messageView, lineNameView, lineMarkView, openHoursView, distanceText;
	Button schemeButton;
	ImageButton cancelRouteButton, shareButton;
	LinearLayout transfersLayout, transfersListLayout, distanceLayout, offlinePrompt, adContainer;
    /**
     * Station picked last through a popup or info window. The From/To listeners copy it into
     * MyApplication as the route endpoint.
     */
    private String stationId;
	/**
	 * The offline main map and the panel mini map. Each is created lazily, and only when
	 * offline.map exists and is non-empty.
	 */
	private MapView mapView = null;
	private MapView stationMiniMapView = null;
	Button mapTypeButton, satelliteButton, offlineButton, rewardButton, cancelOfflineButton;
	ProgressBar progressBar;
	/**
	 * showOffline is the requested mode and offlineMode is the applied one. updateMapVisibility
	 * acts only when the two differ, then copies showOffline into offlineMode.
	 */
	boolean showOffline = false;
	boolean offlineMode = false;
	/**
	 * 0 selects the Google normal map, 1 the Google hybrid map and 2 the offline Mapsforge map.
	 * Values of 3 or more wrap back to 0.
	 */
	int mapTypeIndex = 0;
	/**
	 * Starts from the persisted "offline_prompt_hidden" preference. The offline-cancel event sets
	 * it to true and offline-show resets it to false.
	 */
	boolean offlinePromptHidden = false;
	public RewardedVideoAd rewardedAd;
	TileRendererLayer stationMapLayer;
	StationPopup stationPopup;
	TileRendererLayer offlineMapLayer;
    static String TAG = "map";
	/**
	 * Makes the popup's station the route origin and broadcasts "setFrom.<id>". startRoute then
	 * plans the route only if a destination is also set.
	 */
	private View.OnClickListener fromClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			MyApplication.fromStationId = stationId;
			EventBus.getDefault().post(new MessageEvent("setFrom." + MyApplication.fromStationId));
			startRoute();
		}
	};
	/**
	 * Mirror of fromClickListener for the destination; it broadcasts "setTo.<id>".
	 */
	private View.OnClickListener toClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			MyApplication.toStationId = stationId;
			EventBus.getDefault().post(new MessageEvent("setTo." + MyApplication.toStationId));
			startRoute();
		}
	};
	/**
	 * True while drawStations' camera-fit animation runs. Further calls still redraw the markers
	 * but skip fitting until the animation callback clears this.
	 */
	boolean fitting = false;
	/**
	 * Offline Mapsforge station markers keyed by station_id. In offline mode drawStations removes
	 * them from the map and rebuilds them.
	 */
	HashMap<String, StationMarker> stationOverlays = new HashMap<>();
	/**
	 * Becomes true once a camera fit has finished or been cancelled, or drawStations has failed.
	 * The openonmap event waits 2500 ms before it, and 500 ms after it.
	 */
	boolean mapReady = false;

	/**
	 * Opens the offline-map popup for a tapped Mapsforge station marker and fills the sliding
	 * panel. It returns at once when no popup exists, which is the case when no offline map was
	 * loaded.
	 */
	final void selectStationOverlay (StationMarker stationMarker) {
		if (stationPopup == null) return;
        try {

			stationPopup.fromButton.setText(R.string.from);
			stationPopup.toButton.setText(R.string.to);

			stationPopup.fromButton.setOnClickListener(fromClickListener);
			stationPopup.toButton.setOnClickListener(toClickListener);
			stationId = stationMarker.stationId;
			JSONObject st = MyApplication.metroData.getJSONObject("metro")
					.getJSONObject("stations").getJSONObject(stationId);
			// English names show only when the app is not in its native language and
			// station_name_en is non-empty. "/|" becomes "/" and each remaining "|" becomes a
			// space, so "A/|B|C" turns into "A/B C".
			if ((!app.isNativeLanguage()) && st.getString("station_name_en").length() > 0) {
				stationPopup.setSubtitle(
						st.getString("station_name_en").replace("/|",
								"/").replace("|", " "));
			} else stationPopup.setSubtitle(null);
			stationPopup.setTitle(app.getDisplayString(st, "station_name"));
			double lat = st.getDouble("lat"), lon = st.getDouble("lon");
			mapView.getModel().mapViewPosition.animateTo(new org.mapsforge.core.model.LatLong(lat, lon));
			// A station with d equal to 1 is the one drawStations draws with the closed icon. Its
			// From/To buttons are hidden and the subtitle is replaced with its d_msg text.
			if (st.getInt("d") == 1) {
				stationPopup.hideButtons();
				stationPopup.setSubtitle(app.getLocalizedString(st, "d_msg"));
			} else {
				stationPopup.showButtons();
			}
			stationPopup.latLong = new LatLong(lat, lon);
			// Places the bubble so its bottom-center sits on the station pixel. For example, with
			// pt = (500, 800) and a bubble 600 × 250, the margins are left 200 and top 550.
			// onChange repeats this whenever the map moves.
			org.mapsforge.core.model.Point pt = mapView.getMapViewProjection().toPixels(stationPopup.latLong);
			int h, w;
			w = stationPopup.bubbleLayout.getWidth();
			h = stationPopup.bubbleLayout.getHeight();
			stationPopup.layoutParams.setMargins((int) pt.x - w / 2, (int) pt.y - h, 0, 0);
			stationPopup.setLayoutParams(stationPopup.layoutParams);
			stationPopup.animateIn();
			showStationDetails(st.getString("station_id"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Opens an info window on a Google station marker, replacing any window already open, and
	 * fills the sliding panel. The marker's snippet must hold a station_id present in metroData,
	 * because drawStations stores it there.
	 */
	final void selectStationMarker (com.google.android.gms.maps.model.Marker stationMarker, boolean select) {
		try {
			// Reloads the station data when it is absent so that the lookups below can find
			// "metro".
			if (MyApplication.metroData == null || !MyApplication.metroData
					.has("metro")) {
				app.loadMetroData(false);
			}
			// Only one info window may be open. The previous one is hidden and the panel is
			// cleared before the new one is shown.
			if (activeInfoWindow != null) {
				infoWindowManager.hide(activeInfoWindow, false);
				slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
				activeStationId = null;
			}
			// A zero x/y offset anchors the info window directly at the marker.
			InfoWindow.MarkerSpecification params = new InfoWindow.MarkerSpecification(0, 0);
			activeInfoWindow = new InfoWindow(stationMarker, params, new InfoWindowFragment());
			infoWindowManager.show(activeInfoWindow, select);
			stationId = stationMarker.getSnippet();
			if (mapSelection != null) {
				mapSelection.remove();
			}
			JSONObject st = MyApplication.metroData.getJSONObject("metro")
					.getJSONObject("stations").getJSONObject(stationId);
			if ((!app.isNativeLanguage()) && st.getString("station_name_en").length() > 0) {
				((InfoWindowFragment)activeInfoWindow.getWindowFragment()).setSubtitle(
						st.getString("station_name_en").replace("/|",
								"/").replace("|", " "));
			} else ((InfoWindowFragment)activeInfoWindow.getWindowFragment()).setSubtitle(null);
			((InfoWindowFragment)activeInfoWindow.getWindowFragment()).setTitle(app.getDisplayString(st, "station_name"));
			if (st.getInt("d") == 1) {
				((InfoWindowFragment)activeInfoWindow.getWindowFragment()).hideButtons();
				((InfoWindowFragment)activeInfoWindow.getWindowFragment()).setSubtitle(app.getLocalizedString(st, "d_msg"));
			} else {
				((InfoWindowFragment)activeInfoWindow.getWindowFragment()).showButtons();
			}
			showStationDetails(st.getString("station_id"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Without permission it asks once, with request code 1, which onRequestPermissionsResult
	 * matches. With permission it registers for GPS updates at most every 60000 ms or 300 m. It
	 * also pushes the passive last-known fix, which may be null, straight into onLocationChanged.
	 */
	private void requestLocation() {
		if (ContextCompat.checkSelfPermission(context,
				Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			if (permissionRequested) return;
			permissionRequested = true;
			PermissionUtils.requestPermission(getActivity(), 1,
					Manifest.permission.ACCESS_FINE_LOCATION, true);
		} else {
			locationManager.requestLocationUpdates(
					LocationManager.GPS_PROVIDER, 60000, 300, this);
			app.location = locationManager
					.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
			onLocationChanged(app.location);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_main_map, container, false);
	}
    /**
     * The output bitmap takes d1's intrinsic size, and d2 is drawn over it from the top-left at
     * its own size, so any part of d2 beyond d1 is clipped. drawStations passes the line icon as
     * d1 and the tinted notch as d2.
     */
    private Bitmap combineDrawables(Drawable d1, Drawable d2) {
        Canvas canvas = new Canvas();
        Bitmap bitmap = Bitmap.createBitmap(
                d1.getIntrinsicWidth(),
                d1.getIntrinsicHeight(),
                Bitmap.Config.ARGB_8888);
        canvas.setBitmap(bitmap);
        d1.setBounds(0, 0, d1.getIntrinsicWidth(), d1.getIntrinsicHeight());
        d1.draw(canvas);

        d2.setBounds(0, 0, d2.getIntrinsicWidth(), d2.getIntrinsicHeight());
        d2.draw(canvas);
        return bitmap;
    }

	/**
	 * Builds a Mapsforge paint. The location button uses it for the accuracy circle: a blue fill
	 * with alpha 48 and a 2-pixel blue stroke with alpha 160.
	 */
	private static Paint createStrokePaint(int color, int strokeWidth, Style style) {
		Paint paint = AndroidGraphicFactory.INSTANCE.createPaint();
		paint.setColor(color);
		paint.setStrokeWidth(strokeWidth);
		paint.setStyle(style);
		return paint;
	}
    /**
     * Requests a rewarded video for the configured unit id, or for the fallback string when
     * MyApplication.rewardId is null or empty. It relies on rewardedAd, which only
     * initOfflinePrompt creates, and only when no offline map is present.
     */
    private void loadRewardedAd() {

        AdRequest adRequest = new AdRequest.Builder().build();

        String s = "REWARDED_AD_UNIT_ID";
        if (MyApplication.rewardId != null && (MyApplication.rewardId.length() > 0)) {
            s =  (MyApplication.rewardId);
        }
        rewardedAd.loadAd(s,
                adRequest);
    }

	/**
	 * Moves the offline prompt down by 80 dp while the route panel is visible, and back to 0
	 * otherwise. At a density of 2.0 that is 160 px. The prompt's existing layout params are
	 * changed in place.
	 */
	private void setOfflinePromptOffset(boolean visible) {
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)offlinePrompt.getLayoutParams();
		int px = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, visible ? 80 : 0f, getResources().getDisplayMetrics());
		params.setMargins(0, px, 0, 0);
	}

	private void showPermissionDialog() {
		PermissionUtils.PermissionDeniedDialog.newInstance(true).show(getChildFragmentManager(), "dialog");
	}

	/**
	 * Fills the sliding panel for one station and leaves it COLLAPSED. The panel shows the name,
	 * line, closure message, opening hours, transfer list, distance to the user and the scheme
	 * button, and the botMap camera moves to the station. Any JSON error stops the fill partway
	 * and only prints the stack trace.
	 */
	private void showStationDetails(String stationId) {
		try {
			JSONObject st;
			// activeStationId is recorded before any lookup, so it stays set even if the station
			// lookup below throws.
			activeStationId = stationId;
			st = MyApplication.metroData.getJSONObject("metro")
					.getJSONObject("stations").getJSONObject(stationId);
			JSONObject l;
			stationNameView.setText(
					(app.getDisplayString(st, "station_name")));
			app.styleLineMark(st.getString("line_id"), lineMarkView);
			l = MyApplication.metroData.getJSONObject("metro").getJSONObject(
					"lines").getJSONObject(st.getString("line_id"));
			lineNameView.setText(app.getDisplayString(l, "line_name"));
			if ((!app.isNativeLanguage()) && st.getString("station_name_en").length() > 0) {
				String s = st.getString("station_name_en").replace("/|",
						"/").replace("|", " ");
				stationNameView.setText(stationNameView.getText() + " / " + s);
			}
			if (st.getInt("d") == 1) {
				messageView.setText(app.getLocalizedString(st, "d_msg"));
				messageView.setVisibility(View.VISIBLE);
			} else {
				messageView.setVisibility(View.GONE);
			}
			// The index order matches line_icon values 0 to 6 and the same list in drawStations.
			ArrayList<Drawable> lineIcons = new ArrayList<>();
			lineIcons.add(getResources().getDrawable(R.drawable.metro_icon));
			lineIcons.add(getResources().getDrawable(R.drawable.icon_boat));
			lineIcons.add(getResources().getDrawable(R.drawable.icon_tram));
			lineIcons.add(getResources().getDrawable(R.drawable.icon_bus));
			lineIcons.add(getResources().getDrawable(R.drawable.icon_troll));
			lineIcons.add(getResources().getDrawable(R.drawable.icon_mono));
			lineIcons.add(getResources().getDrawable(R.drawable.icon_train));
			// Hours have their own try block, so bad data only hides the hours row. An empty
			// station value falls back to the line's value, and "5:30" with "0:45" formats as 5,
			// 30, 0, 45. A value without ":" throws, which is caught here and hides the row.
			try {
				String wo, wc;
				wo = st.getString("wo");
				wc = st.getString("wc");
				if (wo.length() == 0) wo = l.getString("line_wo");
				if (wc.length() == 0) wc = l.getString("line_wc");
				if (wo.length() > 0 && wc.length() > 0) {
					String[] wo_ = wo.split(":");
					String[] wc_ = wc.split(":");
					openHoursView.setText(String.format(
							getString(R.string.open_hours),
							Integer.parseInt(wo_[0]), Integer.parseInt(wo_[1]),
							Integer.parseInt(wc_[0]), Integer.parseInt(wc_[1])
					));
					openHoursView.setVisibility(View.VISIBLE);
				} else openHoursView.setVisibility(View.GONE);
			} catch (Exception e) { e.printStackTrace(); openHoursView.setVisibility(View.GONE);}
			// "cross" lists the ids of transfer stations. The list is emptied and rebuilt on every
			// call so rows from the previous station do not remain.
			if (st.has("cross")) {
				transfersListLayout.removeAllViews();
				transfersLayout.setVisibility(View.VISIBLE);
				for (int i = 0; i < st.getJSONArray("cross").length(); i++) {
					View v = ((LayoutInflater)getContext()
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
							.inflate(R.layout.cross_station, null);
					TextView stationName = v.findViewById(R.id.transferStationName);
					TextView lineMark = v.findViewById(R.id.transferLineMark);
					TextView lineName = v.findViewById(R.id.transferLineName);
					ImageView transferIcon = v.findViewById(R.id.transferIcon);

					JSONObject stationObject = MyApplication.metroData.getJSONObject("metro")
							.getJSONObject("stations").getJSONObject(st.getJSONArray("cross")
									.getString(i));
					JSONObject lineObject = MyApplication.metroData.getJSONObject("metro")
							.getJSONObject("lines").getJSONObject(stationObject.getString("line_id"));

					lineName.setText(app.getDisplayString(lineObject, "line_name"));
					app.styleLineMark(stationObject.getString("line_id"), lineMark);
					stationName.setText(app.getDisplayString(stationObject, "station_name"));
					if ((!app.isNativeLanguage()) && stationObject.getString("station_name_en").length() > 0) {
						String s = stationObject.getString("station_name_en").replace("/|",
								"/").replace("|", " ");
						stationName.setText(stationName.getText() + " / " + s);
					}
					if (lineObject.has("line_icon")) {
						int iconIndex = lineObject.getInt("line_icon");
						// A line_icon past the 7 available icons falls back to index 0, the metro
						// icon.
						if (iconIndex > (lineIcons.size() - 1)) iconIndex = 0;

						transferIcon.setImageDrawable(lineIcons.get(iconIndex));
					}
					transfersListLayout.addView(v);
				}
			} else transfersLayout.setVisibility(View.GONE);
			// A final copy is needed because the scheme button's anonymous listener captures it.
			final JSONObject stationJson = st;

			double lat = st.getDouble("lat"), lon = st.getDouble("lon");
			// botMap is null until its onMapReady runs. That callback replays showStationDetails
			// for activeStationId, so the camera still moves once the map is ready.
			if (botMap != null) botMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lon), 17));
			double distance = 0;
			// A coordinate of 0 is treated as missing. distanceTo returns meters; when the
			// distance stays 0 because there is no fix or no coordinates, the distance row is
			// hidden.
			if ((lat != 0) && (lon != 0) && (app.location != null)) {
				Location l2 = new Location("");
				l2.setLatitude(lat);
				l2.setLongitude(lon);
				distance = l2.distanceTo(app.location);
			}
			if (distance > 0) {
				distanceText.setText(app.formatDistance(distance));
				distanceLayout.setVisibility(View.VISIBLE);
			} else {
				distanceLayout.setVisibility(View.GONE);
			}
			if (st.has("scheme") && st.getInt("scheme") == 1) {
				schemeButton.setVisibility(View.VISIBLE);
				schemeButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(getContext(), SchemeActivity.class);
						try {
							intent.putExtra("id", stationJson.getString("station_id"));
						} catch (JSONException e) {
							e.printStackTrace();
						}
						getActivity().startActivity(intent);
					}
				});
			} else {
				schemeButton.setVisibility(View.GONE);
			}
			slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Despite the name, this only schedules drawStations 10 ms later on the UI thread. The
	 * getActivity check skips the redraw once the fragment is detached.
	 */
	public void clearDetails() {
		new Handler().postDelayed(new Runnable() {
			public void run() {
				if (getActivity() != null) {
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							drawStations();
						}
					});
				}
			}
		}, 10);
	}

	public void update() {

	}

	/**
	 * EventBus registration is limited to the started state, so events posted while the fragment
	 * is stopped never reach onMessageEvent.
	 */
	@Override
	public void onStart() {
		super.onStart();
		EventBus.getDefault().register(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EventBus.getDefault().unregister(this);
	}

	/**
	 * Stops GPS updates and releases each Mapsforge view that was created.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		locationManager.removeUpdates(this);
		if (mapView != null) mapView.destroyAll();
		if (stationMiniMapView != null) stationMiniMapView.destroyAll();
	}
	/**
	 * Builds the non-interactive offline mini map for the expanded panel. File.length is 0 for a
	 * missing file, so this does nothing unless offline.map exists and its size fits in an int.
	 * Its taps and long presses are consumed so they never move the view.
	 */
	void createMiniMap() {
		File file = new File(context.getFilesDir().getPath(), "offline.map");
		long length = file.length();
		if (length >= 1 && length <= Integer.MAX_VALUE) {
			// The Mapsforge graphic factory must exist before a MapView or TileRendererLayer is
			// built.
			AndroidGraphicFactory.createInstance(app);
			FrameLayout contentView = rootView.findViewById(R.id.botmaps);

			stationMiniMapView = new MapView(getContext());
			contentView.addView(stationMiniMapView);

			stationMiniMapView.setZoomLevelMin((byte) 8);
			try {
				stationMiniMapView.setClickable(false);
				stationMiniMapView.getMapScaleBar().setVisible(false);
				stationMiniMapView.setBuiltInZoomControls(false);
				// create a tile cache of suitable size
				TileCache tileCache = AndroidUtil.createTileCache(context, "mapcache", stationMiniMapView.getModel().displayModel.getTileSize(), 1f,
						stationMiniMapView.getModel().frameBufferModel.getOverdrawFactor());
				MapFile mapFile = new MapFile(file);
				stationMapLayer = new TileRendererLayer(tileCache, mapFile,
						stationMiniMapView.getModel().mapViewPosition, AndroidGraphicFactory.INSTANCE) {
					@Override
					public boolean onTap(LatLong tapLatLong, Point layerXY, Point tapXY) {
						super.onTap(tapLatLong, layerXY, tapXY);
						return true;
					}
					@Override
					public boolean onLongPress(LatLong tapLatLong, Point layerXY, Point tapXY) {
						return true;
					}
				};
				stationMapLayer.setXmlRenderTheme(InternalRenderTheme.DEFAULT);
				stationMiniMapView.getLayerManager().getLayers().add(stationMapLayer);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onWindowShowStarted(InfoWindow infoWindow) {
	}

	@Override
	public void onWindowShown(InfoWindow infoWindow) {
	}

	@Override
	public void onWindowHideStarted(InfoWindow infoWindow) {
	}

	@Override
	public void onWindowHidden(InfoWindow infoWindow) {
	}

	@Override
	public void onProviderDisabled(String arg0) {

	}

	@Override
	public void onProviderEnabled(String arg0) {

	}

    /**
     * Downloads params[0] into the app's files directory under the name params[1]. It writes to
     * name + ".1" first and renames only if the copy loop ends without an exception, so a failed
     * transfer leaves any existing file untouched.
     */
    class MapDownloadTask extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... params) {
            try {
                URL url = new URL(params[0]);

                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                connection.setDoOutput(false);
                connection.connect();
                int statusCode = connection.getResponseCode();
                Log.d(TAG, "doInBackground: " + statusCode);
				// getContentLength is -1 when the server sends no length. In that case no progress
				// is published, but the download still completes.
				long fullLength = connection.getContentLength();

                // download into a temporary file first
                try (FileOutputStream fileOutput = new FileOutputStream(new File(context.getFilesDir().getPath(), params[1] + ".1"));
                     InputStream inputStream = connection.getInputStream()) {

                    byte[] buffer = new byte[1024];
                    int bufferLength = 0;

                    long offset = 0;

                    while ((bufferLength = inputStream.read(buffer)) > 0) {

                        offset += bufferLength;

                        // Progress is an integer percent sent as a string. For example, 512000 of
                        // 1024000 bytes gives "50".
                        if (fullLength > 0) publishProgress("" + (int)((offset * 100) / fullLength) );
                        fileOutput.write(buffer, 0, bufferLength);
                    }
                }
                File tempFile = new File(context.getFilesDir().getPath(), params[1] + ".1");
                File newFile = new File(context.getFilesDir().getPath(), params[1]);
                if (tempFile.exists()) {
                    tempFile.renameTo(newFile);
                }

            } catch (Exception e) {
                e.printStackTrace();

            }
            // Always null. onPostExecute runs the same way whether or not the download succeeded.
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            EventBus.getDefault().post(new MessageEvent("offline-stop"));
            offlinePrompt.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            rewardButton.setVisibility(View.VISIBLE);
            // Resetting offlineMode before the click makes it differ from the showOffline value
            // the click sets, so updateMapVisibility runs again. If mapView is still null, that
            // calls initMapView, which loads the new file.
            offlineMode = false;
            offlineButton.performClick();
        }

        @Override
        protected void onProgressUpdate(String... values) {
            Log.d(TAG, values[0]);
            // Drives the on-screen bar and forwards the same percent as "offlineprg.<n>" to other
            // subscribers.
            progressBar.setProgress(Integer.parseInt(values[0]));
            EventBus.getDefault().post(new MessageEvent("offlineprg." + values[0]));
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

	/**
	 * Builds the main offline map, a hidden station popup over it and a tile layer whose taps
	 * close the popup and panel. When there is no usable map file, it preloads the rewarded ad if
	 * needed and posts "offline-show" to offer the download.
	 */
	void initMapView() {
		File file = new File(context.getFilesDir().getPath(), "offline.map");
		long length = file.length();
		if (length >= 1 && length <= Integer.MAX_VALUE) {
			AndroidGraphicFactory.createInstance(app);
			FrameLayout contentView = rootView.findViewById(R.id.maps);

			mapView = new MapView(getContext());
			contentView.addView(mapView);

			mapView.setZoomLevelMin((byte) 8);
			// Registering this fragment as a frame-buffer observer makes onChange reposition the
			// popup on every redraw.
			mapView.getModel().frameBufferModel.addObserver(this);
			try {
				mapView.setClickable(true);
				mapView.getMapScaleBar().setVisible(false);
				mapView.setBuiltInZoomControls(false);
				stationPopup = new StationPopup(context);
				// The popup is fixed at 300 × 125 dp, which is 600 × 250 px at a density of 2.0.
				int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 300, getResources().getDisplayMetrics());
				int py = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 125, getResources().getDisplayMetrics());
				stationPopup.layoutParams = new FrameLayout.LayoutParams(px, py);
				contentView.addView(stationPopup, stationPopup.layoutParams);
				stationPopup.setVisibility(View.GONE);
				// create a tile cache of suitable size
				TileCache tileCache = AndroidUtil.createTileCache(context, "offlinemapcache", mapView.getModel().displayModel.getTileSize(), 1f,
						mapView.getModel().frameBufferModel.getOverdrawFactor());
				MapFile mapFile = new MapFile(file);
				offlineMapLayer = new TileRendererLayer(tileCache, mapFile,
						mapView.getModel().mapViewPosition, AndroidGraphicFactory.INSTANCE) {
					@Override
					public boolean onTap(LatLong tapLatLong, Point layerXY, Point tapXY) {
						super.onTap(tapLatLong, layerXY, tapXY);
						stationPopup.setVisibility(View.GONE);
						slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
						activeStationId = null;
						return true;
					}
					@Override
					public boolean onLongPress(LatLong tapLatLong, Point layerXY, Point tapXY) {
						return true;
					}
				};
				offlineMapLayer.setXmlRenderTheme(InternalRenderTheme.OSMARENDER);
				mapView.getLayerManager().getLayers().add(offlineMapLayer);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			// map not found
			if (!MyApplication.rewardedAdLoaded) {
				loadRewardedAd();
			}
			EventBus.getDefault().post(new MessageEvent("offline-show"));

		}
	}
	/**
	 * Applies the requested map mode only when it differs from the current one. It creates the
	 * offline view on first use, swaps which map view is visible, hides the popup and redraws the
	 * stations 700 ms later for the map now active. It returns the requested mode.
	 */
	boolean updateMapVisibility () {
		if (showOffline != offlineMode) {
			offlineMode = showOffline;
			if (showOffline) {
				if (mapView == null) {
					initMapView();
				}
				infoWindowFragment.getView().setVisibility(View.GONE);
				if (mapView != null) {
					mapView.setVisibility(View.VISIBLE);
				}
			} else {
				infoWindowFragment.getView().setVisibility(View.VISIBLE);
				if (mapView != null) {
					mapView.setVisibility(View.GONE);
				}
			}
			if (stationPopup != null) {
				stationPopup.setVisibility(View.GONE);
			}
			new Handler().postDelayed(new Runnable() {
				public void run() {
					if (getActivity() != null) {
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								drawStations();
							}
						});
					}
				}
			}, 700);
		}
		return showOffline;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Binds all views, listeners, ads and maps. Every other method depends on the fields
		// assigned here.
		rootView = getView();
		app = (MyApplication) getContext().getApplicationContext();

		slidingPanel = rootView.findViewById(R.id.sliding_layout);
		slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
		slidingPanel.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
			@Override
			public void onPanelSlide(View panel, float slideOffset) {
				Log.i(TAG, "onPanelSlide, offset " + slideOffset);
			}

			@Override
			public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {
				Log.i(TAG, "onPanelStateChanged " + newState);
				// Expanding the panel while offline centers the mini map on the active station at
				// zoom 17, creating it first if needed. Online, or when the panel collapses or
				// hides, the mini map is hidden.
				if (newState == SlidingUpPanelLayout.PanelState.EXPANDED) {
					if (!app.isOnline(context)) {
						if (stationMiniMapView == null) {
							createMiniMap();
						}
						if (stationMiniMapView != null) {
							try {
								JSONObject station = MyApplication.metroData.getJSONObject("metro").getJSONObject("stations")
										.getJSONObject(activeStationId);
								double lat = station.getDouble("lat");
								double lon = station.getDouble("lon");
								stationMiniMapView.setCenter(new org.mapsforge.core.model.LatLong(lat, lon));
								stationMiniMapView.setZoomLevel( (byte) 17);
								stationMiniMapView.setVisibility(View.VISIBLE);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}

					} else {
						if (stationMiniMapView != null) {
							stationMiniMapView.setVisibility(View.GONE);
						}
					}
				}
				if ((newState == SlidingUpPanelLayout.PanelState.COLLAPSED) || (newState == SlidingUpPanelLayout.PanelState.HIDDEN)) {
					if (stationMiniMapView != null) {
						stationMiniMapView.setVisibility(View.GONE);
					}
				}
			}
		});
		SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.botmap);
		// Once the panel map is ready, details chosen earlier are replayed so the camera moves
		// there. Gestures are turned off so the panel map stays fixed.
		mapFragment.getMapAsync(new OnMapReadyCallback() {
			@Override
			public void onMapReady(GoogleMap googleMap) {
				botMap = googleMap;
				if (activeStationId != null) {
					if (activeStationId.length() > 0) showStationDetails(activeStationId);
				}
				botMap.getUiSettings().setAllGesturesEnabled(false);
			}
		});
		// Closing the panel clears the active station, the offline popup and the info window. A
		// failing hide, such as when no window was ever opened, is caught.
		ImageButton closeButton = rootView.findViewById(R.id.botClose);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
				activeStationId = null;
				if (stationPopup != null) {
					stationPopup.setVisibility(View.GONE);
				}
				try {
					infoWindowManager.hide(activeInfoWindow, false);
				} catch (Exception e) {
					e.printStackTrace();
				}
				slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
			}
		});
		stationNameView = rootView.findViewById(R.id.botStationName);
		lineNameView = rootView.findViewById(R.id.botLineName);
		lineMarkView = rootView.findViewById(R.id.botLineMark);
		messageView = rootView.findViewById(R.id.msg);
		adContainer = rootView.findViewById(R.id.botGReklam);

		openHoursView = rootView.findViewById(R.id.botOpenHours);
		// The line mark's background must be a GradientDrawable shape, or this cast throws.
		GradientDrawable bgShape = (GradientDrawable)lineMarkView.getBackground();
		bgShape.setColor(Color.RED);
        FrameLayout contents = rootView.findViewById(R.id.content);

		AdRequest request;
		Bundle extras = new Bundle();
		extras.putString("npa", "1");

		// A stored GDPR value of 999 adds the AdMob "npa" extra, which requests non-personalized
		// ads. Any other value, or the default of 1, sends a plain request.
		if (MyApplication.prefs.getInt("GDPR", 1) != 999) request = new AdRequest.Builder().build();
		else {
			request = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class,
					extras).build();
		}
		AdView bannerAdView = new AdView(getActivity());
		bannerAdView.setAdSize(AdSize.SMART_BANNER);
		if (MyApplication.bannerId != null && (MyApplication.bannerId.length() > 0)) {
			bannerAdView.setAdUnitId(MyApplication.bannerId);
		} else {
			bannerAdView.setAdUnitId("BANNER_AD_UNIT_ID");
		}
		adContainer.addView(bannerAdView);
		bannerAdView.loadAd(request);

		Button mapsMax = (Button)rootView.findViewById(R.id.mapsclick);
		mapsMax.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(getContext(), SecondMapActivity.class);
				i.putExtra("active_station", activeStationId);
				getContext().startActivity(i);
			}
		});

		schemeButton = rootView.findViewById(R.id.schemeButton);
		transfersLayout = rootView.findViewById(R.id.transfers);
		transfersListLayout = rootView.findViewById(R.id.transferslist);
		distanceLayout = rootView.findViewById(R.id.dist);
		distanceText = rootView.findViewById(R.id.distkm);
		// Opens a walking-directions URL to the active station's coordinates, for example
		// destination=53.5,10.0. Nothing happens when no station is active.
		Button navigateButton = rootView.findViewById(R.id.naviButton);
		navigateButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (activeStationId != null) {
					try {
						JSONObject jo = MyApplication.metroData
								.getJSONObject("metro")
								.getJSONObject("stations")
								.getJSONObject(activeStationId);
						double lat = jo.getDouble("lat"), lon = jo
								.getDouble("lon");
						Uri.Builder builder = new Uri.Builder();
						builder.scheme("https").authority("www.google.com")
								.appendPath("maps").appendPath("dir")
								.appendPath("")
								.appendQueryParameter("api", "1")
								.appendQueryParameter("travelmode", "walking")
								.appendQueryParameter("destination", lat + "," + lon);
						String url = builder.build().toString();
						Intent i = new Intent(Intent.ACTION_VIEW);
						i.setData(Uri.parse(url));
						startActivity(i);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});
		cancelRouteButton = rootView.findViewById(R.id.cancelRoute);
		cancelRouteButton.bringToFront();
		cancelRouteButton.setVisibility(View.GONE);
		// Posts resetRoute, clears both endpoints and the selected route index, then posts
		// cancelRoute, which redraws all stations as active.
		cancelRouteButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				EventBus.getDefault().post(new MessageEvent("resetRoute"));
				MyApplication.fromStationId = "";
				MyApplication.toStationId = "";
				MyApplication.selectedIndex = -1;
				EventBus.getDefault().post(new MessageEvent("cancelRoute"));
			}
		});
		progressBar = rootView.findViewById(R.id.progress);
		// mutate gives this bar its own drawable copy, so the white tint does not change other
		// bars that share the resource.
		Drawable progressDrawable = progressBar.getProgressDrawable().mutate();
		progressDrawable.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
		progressBar.setProgressDrawable(progressDrawable);
		progressBar.setVisibility(View.GONE);
		offlinePrompt = rootView.findViewById(R.id.offline_prompt);
		offlinePrompt.setVisibility(View.GONE);
		offlinePrompt.bringToFront();
		rewardButton = rootView.findViewById(R.id.reward);
		rewardButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				EventBus.getDefault().post(new MessageEvent("offline-watch"));


			}
		});
		cancelOfflineButton = rootView.findViewById(R.id.cancelOffline);
		cancelOfflineButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				EventBus.getDefault().post(new MessageEvent("offline-cancel"));
			}
		});

		// This runs before context is assigned below; initOfflinePrompt uses getContext() and app
		// instead.
		initOfflinePrompt();

		slideDownView = rootView.findViewById(R.id.slide_down_view);
		slideDownView.bringToFront();
		slideDownView.setup(contents, this, true);

		infoWindowFragment = (MapInfoWindowFragment) getChildFragmentManager()
				.findFragmentById(R.id.infoWindowMap);
		infoWindowManager = infoWindowFragment.getInfoWindowManager();
		infoWindowManager.setHideOnFling(true);
		infoWindowManager.setContainerSpec(new InfoWindowManager.ContainerSpecification(null));
		// Top and bottom padding keep markers clear of overlaid controls. Marker clicks are routed
		// to onMarkerClick only once this map is ready.
		infoWindowFragment.getMapAsync(new OnMapReadyCallback() {
			@Override
			public void onMapReady(GoogleMap googleMap) {
				infoWindowMap = googleMap;
				int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
				int py = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics());
				infoWindowMap.setPadding(0, px, 0, py);
				infoWindowMap.getUiSettings().setAllGesturesEnabled(true);

				googleMap.setOnMarkerClickListener(StationMapFragment.this);
			}
		});
		infoWindowManager.setWindowShowListener(this);
		// A tap on empty map hides the panel and forgets the active station.
		infoWindowManager.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
			@Override
			public void onMapClick(LatLng latLng) {
				slidingPanel.setPanelState(
						SlidingUpPanelLayout.PanelState.HIDDEN);
				activeStationId = null;
			}
		});

		// context is first available from this point on.
		context = this.getContext();
		locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);

		shareButton = rootView.findViewById(R.id.sharebutton);
		shareButton.setVisibility(View.GONE);
		// The shared text is the app prefix, "#map/", then the origin id, "/" and the destination
		// id.
		shareButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String shareText = "https://metroguides.example"
						+ getString(R.string.app_prefix) + "#map/";
				shareText += MyApplication.fromStationId;
				shareText += "/";
				shareText += MyApplication.toStationId;
				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.putExtra(Intent.EXTRA_TEXT,
						getString(R.string.my_route) + "\n" + shareText);
				sendIntent.putExtra(Intent.EXTRA_SUBJECT,
						getString(R.string.app_name));
				sendIntent.setType("text/plain");
				startActivity(Intent.createChooser(sendIntent,
						getString(R.string.share)));
			}
		});
		ImageButton favButton = rootView.findViewById(R.id.fav);
		favButton.setOnClickListener(favoriteClickListener);
		ImageButton locButton = rootView.findViewById(R.id.loc);
		// Works only with location permission. It shows the Google location dot and animates to
		// the last fix at zoom 14. On the offline map it creates the location overlay once, then
		// positions and centers it.
		locButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				if (ContextCompat.checkSelfPermission(context,
						Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
					infoWindowMap.setMyLocationEnabled(true);
					if (app.location != null) {
						infoWindowMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(app.location.getLatitude(),
								app.location.getLongitude()), 14));
					}
					if (mapView != null) {
						if (userLocationOverlay == null) {
							try {
								Drawable marker = getResources().getDrawable(R.drawable.ic_maps_indicator_current_position);
								Marker startMarker = new Marker(null, AndroidGraphicFactory.convertToBitmap(marker), 0, 0);
								Circle startCircle = new Circle(null, 0,
										createStrokePaint(AndroidGraphicFactory.INSTANCE.createColor(48, 0, 0, 255), 0, Style.FILL),
										createStrokePaint(AndroidGraphicFactory.INSTANCE.createColor(160, 0, 0, 255), 2, Style.STROKE));
								userLocationOverlay = new MyLocationOverlay(startMarker, startCircle);
								mapView.getLayerManager().getLayers().add(userLocationOverlay);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						followUser = false;
						if (app.location != null) {
							if (userLocationOverlay != null) {
								userLocationOverlay.setPosition(app.location.getLatitude(), app.location.getLongitude(), app.location.getAccuracy());
							}
							mapView.setCenter(new LatLong(app.location.getLatitude(), app.location.getLongitude()));
						}
					}

				}
			}
		});


		mapTypeButton = rootView.findViewById(R.id.map);
		mapTypeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mapTypeIndex = 0;
				updateMapTypeButtons();
			}
		});
		satelliteButton = rootView.findViewById(R.id.satellite);
		satelliteButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mapTypeIndex = 1;
				updateMapTypeButtons();
			}
		});

		offlineButton = rootView.findViewById(R.id.offline);
		offlineButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mapTypeIndex = 2;
				updateMapTypeButtons();
			}
		});
		// The initial call applies mapTypeIndex 0, the Google normal map, and highlights its
		// button.
		updateMapTypeButtons();
		ImageButton mapTypeButtonCycle = rootView.findViewById(R.id.lay);
		mapTypeButtonCycle.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Cycles through the three map types: index 2 goes to 3, which wraps to 0.
				mapTypeIndex++;
				if (mapTypeIndex >= 3) mapTypeIndex = 0;
				updateMapTypeButtons();
			}
		});
		// With no connectivity at start the offline map is chosen, which runs the same path as a
		// user click.
		if (!app.isOnline(context)) {
			offlineButton.performClick();
		}
	}
	/**
	 * Sets up the rewarded-ad download flow when no offline map is stored. A reward starts
	 * MapDownloadTask for the URL from preferences, or from the resource, plus metroId and ".map".
	 * The prompt always ends hidden here and is shown later by the offline-loaded or offline-show
	 * events.
	 */
	void initOfflinePrompt() {
		offlinePromptHidden = MyApplication.prefs.getBoolean("offline_prompt_hidden", false);

		if (!app.hasOfflineMap()) {
            String s = "REWARDED_AD_UNIT_ID";
            if (MyApplication.rewardId != null && (MyApplication.rewardId.length() > 0)) {
                s =  (MyApplication.rewardId);
            }
            MobileAds.initialize(getContext(),
                    s);
            rewardedAd = MobileAds.getRewardedVideoAdInstance(getContext());
            rewardedAd.setRewardedVideoAdListener(new RewardedVideoAdListener() {
                       @Override
                       public void onRewarded(RewardItem rewardItem) {
                           // Reward the user.
                           Log.d(TAG, "onRewarded: ");
						   app.logOfflineEvent("download_map");
                           EventBus.getDefault().post(new MessageEvent("offline-start"));
                           progressBar.setVisibility(View.VISIBLE);
                           rewardButton.setVisibility(View.GONE);

                           MapDownloadTask mdt = new MapDownloadTask();
                           mdt.execute(new String[]{MyApplication.prefs.getString("offline_map_url", getString(R.string.offline_map_url)) + app.metroId
                                   + ".map", "offline.map"});
                       }

                       @Override
                       public void onRewardedVideoAdOpened() {
                           // Ad opened.
                           Log.d(TAG, "onRewardedVideoAdOpened: ");
                       }

                       @Override
                       public void onRewardedVideoAdClosed() {
                           // Ad closed.
                           Log.d(TAG, "onRewardedVideoAdClosed: ");
                           // A closed ad has been used, so the next one is requested at once.
                           loadRewardedAd();
                       }

                       @Override
                       public void onRewardedVideoAdFailedToLoad(int errorCode) {
                           // Ad failed to load.

                           Log.d(TAG, "onRewardedVideoAdFailedToLoad: ");
                           // A failed load is retried every 15000 ms, for as long as loads keep
                           // failing.
                           new Handler().postDelayed(
                                   new Runnable() {
                                       @Override
                                       public void run() {
                                           // retry loading
                                           loadRewardedAd();
                                       }
                                   },
                                   15000
                           );
                       }

                       @Override
                       public void onRewardedVideoCompleted() {
                           Log.d(TAG, "onRewardedVideoCompleted: ");

                       }

                       @Override
                       public void onRewardedVideoAdLeftApplication() {
                           // Ad leaves app.
                           Log.d(TAG, "onRewardedVideoAdLeftApplication: ");

                       }

                       @Override
                       public void onRewardedVideoStarted() {
                           // Video starts.
                           Log.d(TAG, "onRewardedVideoStarted: ");

                       }

                       @Override
                       public void onRewardedVideoAdLoaded() {

                           // ready.
                           Log.d(TAG, "onRewardedVideoAdLoaded: ");

                           // The shared flag lets offline-show and initMapView know an ad is
                           // ready. The posted event shows the prompt unless the user has
                           // dismissed it.
                           MyApplication.rewardedAdLoaded = true;

                           EventBus.getDefault().post(new MessageEvent("offline-loaded"));
                       }
                   }
            );
        }

		if ((!offlinePromptHidden) && (!app.hasOfflineMap())) {
			if (MyApplication.rewardedAdLoaded) {
				offlinePrompt.setVisibility(View.VISIBLE);
			}
			loadRewardedAd();
		}
		offlinePrompt.setVisibility(View.GONE);
	}
	/**
	 * Called by Mapsforge whenever the frame buffer changes. It re-runs the popup placement from
	 * selectStationOverlay so the bubble stays on its station while the map pans or zooms.
	 */
	@Override
	public synchronized void onChange() {
		if (stationPopup.latLong != null) {
			org.mapsforge.core.model.Point pt = mapView.getMapViewProjection().toPixels(stationPopup.latLong);

			int h, w;
			w = stationPopup.bubbleLayout.getWidth();

			h = stationPopup.bubbleLayout.getHeight();
			stationPopup.layoutParams.setMargins((int)pt.x - w/2, (int)pt.y - h,0,0);
			stationPopup.setLayoutParams(stationPopup.layoutParams);

		}
	}
	/**
	 * Every fix, including null, is stored in app.location for distance display. Only a non-null
	 * fix moves the offline location overlay.
	 */
	@Override
	public void onLocationChanged(Location location) {
		app.location = location;
		if (userLocationOverlay != null && location != null) {
			userLocationOverlay.setPosition(location.getLatitude(), location.getLongitude(), location.getAccuracy());
			if ((mapView != null) && (!followUser)) {
				mapView.setCenter(new LatLong(location.getLatitude(), location.getLongitude()));
				followUser = false;
			}
		}
	}

	/**
	 * Request code 1 is the one requestLocation uses. A grant immediately starts updates; a
	 * refusal sets pendingLocationRequest so the next "location" event explains the denial.
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		switch (requestCode) {
			case 1: {

				if (PermissionUtils.isPermissionGranted(permissions, grantResults,
						Manifest.permission.ACCESS_FINE_LOCATION)) {
					requestLocation();
				} else {
					pendingLocationRequest = true;
				}
			}
			default:
		}

	}

	/**
	 * Plans routes when both endpoints are set. Otherwise, if a route was on screen, it resets and
	 * redraws the stations. In every case it posts "routeComplited", which decides whether the
	 * route panel and its buttons show.
	 */
	public void startRoute() {
		if (MyApplication.fromStationId.length() > 0
				&& MyApplication.toStationId.length() > 0) {
			RoutePlanner routePlanner = new RoutePlanner(getContext(), MyApplication.fromStationId, MyApplication.toStationId);
			routePlanner.planRoutes();
		} else {
			if (MyApplication.selectedIndex >= 0) {
				EventBus.getDefault().post(new MessageEvent("resetRoute"));
				MyApplication.selectedIndex = -1;
				drawStations();
			}
		}
		EventBus.getDefault().post(new MessageEvent("routeComplited"));
	}

	/**
	 * Saves the selected route as a favorite, if one is selected, and then always opens MainFav
	 * with request code 111.
	 */
	private View.OnClickListener favoriteClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (MyApplication.selectedIndex >= 0) {
				if (MyApplication.favorites == null) {
					try {
						MyApplication.favorites = new JSONObject(MyApplication.prefs
								.getString("favs", "{}"));
					} catch (JSONException e) {
						e.printStackTrace();
					}
					if (MyApplication.favorites == null) {
						MyApplication.favorites = new JSONObject();
					}
				}
				// The favorite key joins origin, destination and route index, for example
				// "12-40-0". An existing key is not overwritten.
				String sr = String.format("%s-%s-%d",
						MyApplication.fromStationId,
						MyApplication.toStationId,
						MyApplication.selectedIndex
				);
				if (!MyApplication.favorites.has(sr)) {
					try {
						JSONObject jo = new JSONObject(
								MyApplication.mapLayers.get(MyApplication.selectedIndex).toJson().toString());
						// "n" records the save time in milliseconds. commit writes the preferences
						// synchronously.
						jo.put("n", System.currentTimeMillis());
						MyApplication.favorites.put(sr, jo);
						MyApplication.prefsEditor.putString("favs", MyApplication.favorites.toString());
						MyApplication.prefsEditor.commit();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			Intent i = new Intent(getContext(), MainFav.class);
			getActivity().startActivityForResult(i, 111);
		}
	};

	/**
	 * Camera zoom is truncated, so 14.7 becomes 14. At zoom 14 the offset is 90 / 16384, about
	 * 0.0055 degrees or roughly 610 m north. Returning true consumes the click, so the Google Maps
	 * default marker behavior does not run.
	 */
	@Override
	public boolean onMarkerClick(final com.google.android.gms.maps.model.Marker marker) {
		int zoom = ((int) infoWindowMap.getCameraPosition().zoom);
		double lat = marker.getPosition().latitude;

		// center the camera slightly north of the marker
		CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(
				lat + 90/(Math.pow(2.0, zoom)), marker.getPosition().longitude), zoom);
		infoWindowMap.animateCamera(cameraUpdate);
		// selectStationMarker creates a fresh window fragment, so the From/To labels and listeners
		// must be bound after it returns.
		selectStationMarker(marker, false);
		((InfoWindowFragment)activeInfoWindow.getWindowFragment()).fromButton.setText(R.string.from);
		((InfoWindowFragment)activeInfoWindow.getWindowFragment()).toButton.setText(R.string.to);

		((InfoWindowFragment)activeInfoWindow.getWindowFragment()).fromButton.setOnClickListener(fromClickListener);
		((InfoWindowFragment)activeInfoWindow.getWindowFragment()).toButton.setOnClickListener(toClickListener);
		return true;
	}

	/**
	 * Dispatches string events on the main thread. Names with arguments are split on literal dots,
	 * so "routePage.2" gives ["routePage", "2"]. The checks are independent ifs, and the setFrom,
	 * setTo and openonmap branches return early for the id "0".
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageEvent(MessageEvent event) {
		String[] eventData = event.eventName.split("\\.");
		if (event.eventName.equals("datachanged")) {
			slideDownView.refreshAdapters();
		}
		if (event.eventName.equals("routeComplited")) {
			// With a route selected, the station window and panel close, the stations are redrawn
			// 500 ms later with route fading, and the share and cancel buttons appear while the
			// prompt moves down. Without a route, all of this is reversed.
			if (MyApplication.selectedIndex >= 0) {
				if (activeInfoWindow != null) {
					infoWindowManager.hide(activeInfoWindow, false);
					slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
					activeStationId = null;
				}

				new Handler().postDelayed(new Runnable() {
					public void run() {
						if (getActivity() != null) {
							getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									drawStations();
								}
							});
						}
					}
				}, 500);
				slideDownView.resetAndCollapse();
				shareButton.setVisibility(View.VISIBLE);
				cancelRouteButton.setVisibility(View.VISIBLE);
				setOfflinePromptOffset(true);
			} else {
				slideDownView.animateHide();
				shareButton.setVisibility(View.GONE);
				cancelRouteButton.setVisibility(View.GONE);
				setOfflinePromptOffset(false);
			}
		}

		if (event.eventName.equals("offline-loaded")) {
			if ((!offlinePromptHidden) && (!app.hasOfflineMap())) {
				if (MyApplication.rewardedAdLoaded) {
					offlinePrompt.setVisibility(View.VISIBLE);
				}
			}
		}

		if (event.eventName.equals("showMapOffline")) {
			offlineButton.performClick();
		}
		if (event.eventName.equals("offline-show")) {
			if (MyApplication.rewardedAdLoaded) {
				offlinePrompt.setVisibility(View.VISIBLE);
			}
			offlinePromptHidden = false;
		}
		if (event.eventName.equals("offline-cancel")) {
			offlinePrompt.setVisibility(View.GONE);
			offlinePromptHidden = true;
		}

		if (event.eventName.equals("offline-watch")) {
			app.logOfflineEvent("watch_video");
			// Shows the video only when one is loaded; otherwise the tap does nothing.
			if (rewardedAd.isLoaded()) {
				rewardedAd.show();
			}
		}

		if (event.eventName.equals("cancelRoute")) {
			drawStations();
		}
		if (event.eventName.equals("softCancelRoute")) {
			drawStations();
		}
		if (event.eventName.equals("resetRoute")) {
			slideDownView.resetPages();
		}
		if (event.eventName.equals("closeHandle")) {
			slideDownView.animateToPeek();
		}
		if (event.eventName.equals("slidedown")) {
			slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
			activeStationId = null;
		}
		if (event.eventName.equals("location")) {
			requestLocation();
			if (pendingLocationRequest) {
				showPermissionDialog();
				pendingLocationRequest = false;
			}
		}
		if (eventData[0].equals("routePage")) {
			int i = Integer.parseInt(eventData[1]);
			slideDownView.selectPage(i, false);
			drawStations();
		}
		if (eventData[0].equals("openonmap")) {
			try {
				if (eventData[1].equals("0")) return;
				final String id = eventData[1];
				// Waits 2500 ms before the first camera fit has finished and 500 ms after it, so
				// the map is likely ready before the marker is selected.
				new Handler().postDelayed(new MarkerSelectTask(this, id), (!mapReady) ? 2500 : 500);
			} catch (Exception ignored) {
			}
		}
		if (eventData[0].equals("setFrom")) {
			// Shows the chosen endpoint on both maps with its buttons hidden. Any failure, such as
			// a missing marker or no offline popup, is swallowed.
			try {
				if (eventData[1].equals("0")) return;
				JSONObject st = MyApplication.metroData.getJSONObject("metro")
						.getJSONObject("stations").getJSONObject(eventData[1]);
				showStationDetails(st.getString("station_id"));
				selectStationMarker(stationMarkers.get(eventData[1]), false);
				((InfoWindowFragment)activeInfoWindow.getWindowFragment()).hideButtons();
				selectStationOverlay(stationOverlays.get(eventData[1]));
				stationPopup.hideButtons();
			} catch (Exception ignored) {
			}
		}
		if (eventData[0].equals("setTo")) {
			try {
				if (eventData[1].equals("0")) return;
				JSONObject st = MyApplication.metroData.getJSONObject("metro")
						.getJSONObject("stations").getJSONObject(eventData[1]);
				showStationDetails(st.getString("station_id"));
				selectStationMarker(stationMarkers.get(eventData[1]), false);
				((InfoWindowFragment)activeInfoWindow.getWindowFragment()).hideButtons();
				selectStationOverlay(stationOverlays.get(eventData[1]));
				stationPopup.hideButtons();
			} catch (Exception ignored) {
			}
		}

		if (eventData[0].equals("locationPermission")) {
			if (eventData[1].equals("1")) {
				requestLocation();
			} else {
				pendingLocationRequest = true;
			}
		}
	}

    /**
     * Resets all three buttons to their inactive look, highlights the chosen one, then applies the
     * mode. Index 2 only requests the offline map and leaves the Google map type unchanged.
     * Exceptions, such as a map fragment without a view yet, are only printed.
     */
    void updateMapTypeButtons () {
        try {
            if (mapTypeIndex >= 3) mapTypeIndex = 0;
            mapTypeButton.setBackgroundResource(R.drawable.button_semi_left);
            satelliteButton.setBackgroundResource(R.drawable.button_semi_middle);
            offlineButton.setBackgroundResource(R.drawable.button_semi_right);
            mapTypeButton.setTextColor(Color.parseColor("#ffffff"));
            satelliteButton.setTextColor(Color.parseColor("#ffffff"));
			offlineButton.setTextColor(Color.parseColor("#ffffff"));
            // Google map types: 1 = normal, 4 = hybrid
            switch (mapTypeIndex) {
                case 0:
					if (infoWindowMap != null) infoWindowMap.setMapType(1);
                    showOffline = false;
                    mapTypeButton.setBackgroundResource(R.drawable.button_semi_left_active);
                    break;
                case 1:
					if (infoWindowMap != null) infoWindowMap.setMapType(4);
                    showOffline = false;
                    satelliteButton.setBackgroundResource(R.drawable.button_semi_middle_active);
                    break;
                case 2:
                    showOffline = true;
                    offlineButton.setBackgroundResource(R.drawable.button_semi_right_active);
					break;
            }
			updateMapVisibility();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	/**
	 * Rebuilds every station marker from the "jlines" data on the Google map and, in offline mode,
	 * on the Mapsforge map. Stations off the selected route are faded. The camera is then fitted
	 * to the active stations, and the offline map's scroll limit is set to all stations.
	 */
	public void drawStations () {
		try {
			// latLngBuilder collects only active stations, which is every station when no route is
			// selected, to fit the camera. builder collects all stations to bound the offline map.
			LatLngBounds.Builder latLngBuilder = new LatLngBounds.Builder();
			LatLngBounds.Builder builder = new LatLngBounds.Builder();

			Drawable icon1;
			icon1 = getResources().getDrawable(R.drawable.metro_notch);
			Drawable closedIcon = getResources().getDrawable(R.drawable.metro_icon_closed);

			ArrayList<Drawable> icons = new ArrayList<>();
			ArrayList<Drawable> icons2 = new ArrayList<>();

			icons.add(getResources().getDrawable(R.drawable.metro_icon));
			icons.add(getResources().getDrawable(R.drawable.icon_boat));
			icons.add(getResources().getDrawable(R.drawable.icon_tram));
			icons.add(getResources().getDrawable(R.drawable.icon_bus));
			icons.add(getResources().getDrawable(R.drawable.icon_troll));
			icons.add(getResources().getDrawable(R.drawable.icon_mono));
			icons.add(getResources().getDrawable(R.drawable.icon_train));

			icons2.add(getResources().getDrawable(R.drawable.metro_na));
			icons2.add(getResources().getDrawable(R.drawable.icon_boat_na));
			icons2.add(getResources().getDrawable(R.drawable.icon_tram_na));
			icons2.add(getResources().getDrawable(R.drawable.icon_bus_na));
			icons2.add(getResources().getDrawable(R.drawable.icon_troll_na));
			icons2.add(getResources().getDrawable(R.drawable.icon_mono_na));
			icons2.add(getResources().getDrawable(R.drawable.icon_train_na));

			infoWindowMap.clear();
			stationMarkers.clear();
			if (offlineMode) {
				for (String key : stationOverlays.keySet()) {
					StationMarker marker = stationOverlays.get(key);
					mapView.getLayerManager().getLayers().remove(marker);
				}
				stationOverlays.clear();
			}

			LinkedList<Layer> inactiveLayers = new LinkedList<>();
			LinkedList<Layer> activeLayers = new LinkedList<>();
			for (int j1 = 0; j1 < MyApplication.metroData.getJSONArray("jlines").length(); j1++) {
				JSONObject metroLine = MyApplication.metroData.getJSONArray("jlines")
						.getJSONObject(j1);
				for (int j = 0; j < metroLine.getJSONArray("stations").length(); j++) {
					JSONObject station = metroLine.getJSONArray("stations")
							.getJSONObject(j);
					// Entries without a station_name get no marker and do not count toward the
					// bounds.
					if (station.getString("station_name").length() == 0 ) continue;

					boolean activeStation = true;
					// With a route selected, a station is active only if its id appears in that
					// route's rawRoute.
					if (MyApplication.selectedIndex >= 0) {
						activeStation = MyApplication.mapLayers.get(
								MyApplication.selectedIndex).rawRoute.contains(station.getString(
								"station_id"));
					}
					double lat = station.getDouble("lat"),
							lon = station.getDouble("lon");
					int lineIcon = metroLine.getInt("line_icon");
					int off = station.getInt("d");
					if (lineIcon > (icons.size() - 1)) {
						lineIcon = 0;
					}
					Drawable lineDrawable = activeStation ? icons.get(lineIcon) : icons2.get(lineIcon);
					if (off == 1 && activeStation) lineDrawable = closedIcon;
					int myColor = Color.parseColor("#" + metroLine.getString("line_color"));
					float red = (float) Color.red(myColor) / 255;
					float green = (float) Color.green(myColor) / 255;
					float blue = (float) Color.blue(myColor) / 255;
					// Inactive colors move 80 % of the way toward white. For example, red 0.2
					// becomes 0.8 × 0.8 + 0.2 = 0.84, which is channel value 214.
					if (!activeStation) {
						red = 0.8f * (1 - red) + red;
						green = 0.8f * (1 - green) + green;
						blue = 0.8f * (1 - blue) + blue;
					}
					myColor = Color.rgb((int) (red * 255), (int) (green * 255), (int) (blue * 255));
					// The one notch drawable is re-tinted for each station. combineDrawables draws
					// it into a new bitmap, so each marker keeps the color it had at that moment.
					icon1.mutate().setColorFilter(myColor, PorterDuff.Mode.SRC_IN);
					Bitmap bm = combineDrawables(lineDrawable, icon1);
					// Stations with a zero latitude or longitude get no marker at all.
					if ((lat != 0) && (lon != 0)) {
						MarkerOptions markerOptions = new MarkerOptions()
								.position(new LatLng(lat,
										lon))
								.title(app.getDisplayString(
										station, "station_name"))
								.icon(BitmapDescriptorFactory.fromBitmap(bm)
								)
								.snippet(station.getString("station_id"))
								.zIndex(
										activeStation ? 10 : 1
								);
						com.google.android.gms.maps.model.Marker marker = infoWindowMap
								.addMarker(markerOptions);
						stationMarkers.put(station.getString("station_id"), marker);
						if (activeStation) {
							latLngBuilder.include(new LatLng(lat, lon));
						}
						builder.include(new LatLng(lat, lon));
						if (offlineMode) {
							final org.mapsforge.core.graphics.Bitmap myBitmap = AndroidGraphicFactory
									.convertToBitmap(new BitmapDrawable(getResources(), bm));

							StationMarker markerO = new StationMarker(
									new org.mapsforge.core.model.LatLong(
											lat, lon),
									myBitmap, 0, -myBitmap.getHeight() / 2) {
								@Override
								public boolean onTap(org.mapsforge.core.model.LatLong tapLatLong, org.mapsforge.core.model.Point layerXY, org.mapsforge.core.model.Point tapXY) {
									if (this.contains(layerXY, tapXY)) {
										selectStationOverlay(this);
										return true;
									}
									return false;
								}
							};

							markerO.stationId = station.getString("station_id");
							if (activeStation) {
								activeLayers.add(markerO);
							} else {
								inactiveLayers.add(markerO);
							}
							stationOverlays.put(markerO.stationId, markerO);
						}
					}
				}
			}
			// Inactive markers are added first so route stations draw above them.
			if (offlineMode && mapView != null) {
				mapView.getLayerManager().getLayers().addAll(inactiveLayers);
				mapView.getLayerManager().getLayers().addAll(activeLayers);
			}
			// While a fit animation is running, markers are refreshed but the camera is left
			// alone.
			if (fitting) {
				return;
			}
			fitting = true;
			// With no stations collected, build throws. The outer catch then still sets mapReady
			// so openonmap does not keep waiting.
			final LatLngBounds bounds = latLngBuilder.build();
			// 35 dp of padding. The Google fit also subtracts four paddings from the view height,
			// which is 280 px at a density of 2.0.
			final int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 35, getResources().getDisplayMetrics());
			LatLngBounds mapLimit = builder.build();

			if (offlineMode && mapView != null) {
				BoundingBox bound = new BoundingBox (bounds.southwest.latitude, bounds.southwest.longitude, bounds.northeast.latitude, bounds.northeast.longitude);
				Dimension dimension = mapView.getModel().mapViewDimension.getDimension();
				mapView.getModel().mapViewPosition.setMapPosition(
						new MapPosition(bound.getCenterPoint(),
						LatLongUtils.zoomForBounds(dimension, bound,
								mapView.getModel().displayModel.getTileSize())));
				BoundingBox blimit = new BoundingBox (mapLimit.southwest.latitude, mapLimit.southwest.longitude, mapLimit.northeast.latitude, mapLimit.northeast.longitude);
				mapView.getModel().mapViewPosition.setMapLimit(blimit);
			}
			CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds,
					rootView.getWidth(), rootView.getHeight() - padding * 4,
					padding);
			infoWindowMap.animateCamera(cameraUpdate,
					new GoogleMap.CancelableCallback() {
						@Override
						public void onCancel() {
							fitting = false;
							mapReady = true;
						}

						@Override
						public void onFinish() {
							// With a route shown, the camera then scrolls vertically by minus two
							// paddings to leave room for the route panel.
							if (MyApplication.selectedIndex >= 0) {
								CameraUpdate cameraUpdate = CameraUpdateFactory
										.scrollBy(0, -padding*2);
								infoWindowMap.animateCamera(cameraUpdate);
							}
							fitting = false;
							mapReady = true;
						}
					});
		} catch (Exception e) {
			e.printStackTrace();
			mapReady = true;
		}
	}

	/**
	 * Required by LocationListener; provider status changes are ignored.
	 */
	@Override
	public void onStatusChanged(String s, int i, Bundle bundle) {

	}
}
