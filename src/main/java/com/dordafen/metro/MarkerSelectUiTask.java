/*
 * Runs on the UI thread once MarkerSelectTask posts it: it looks up the station marker and overlay
 * by the task's key, selects both, hides the info window's buttons and moves the info window map
 * to zoom 17 on the marker.
 */
package com.dordafen.metro;

class MarkerSelectUiTask implements Runnable {
    final MarkerSelectTask task;

    MarkerSelectUiTask(MarkerSelectTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        com.google.android.gms.maps.model.Marker marker =
                task.fragment.stationMarkers.get(task.key);
        task.fragment.selectStationMarker(marker, false);
        InfoWindowFragment infowindow = (InfoWindowFragment)task.fragment.activeInfoWindow.getWindowFragment();
        infowindow.hideButtons();
        overlay.StationMarker stationOverlay =
        		task.fragment.stationOverlays.get(task.key);
        task.fragment.selectStationOverlay(stationOverlay);
        // The camera moves only when infoWindowMap is set.
        if(task.fragment.infoWindowMap != null) {
        	task.fragment.infoWindowMap.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(marker.getPosition(), 17));
        }
    }
}
