package com.dordafen.metro;

class MarkerSelectUiTask implements Runnable {
    final MarkerSelectTask task;

    MarkerSelectUiTask(MarkerSelectTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        h4.c_2 marker =
                task.fragment.stationMarkers.get(task.key);
        task.fragment.selectStationMarker(marker, false);
        InfoWindowFragment infowindow = (InfoWindowFragment)task.fragment.activeInfoWindow.c();
        infowindow.hideButtons();
        c2.a_2 ground =
        		task.fragment.stationOverlays.get(task.key);
        task.fragment.selectStationOverlay(ground);
        if(task.fragment.infoWindowMap != null) {
        	task.fragment.infoWindowMap.i(f4.b_2.b(marker.a(), 17));
        }
    }
}
