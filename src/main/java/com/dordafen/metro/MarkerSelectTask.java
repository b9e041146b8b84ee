package com.dordafen.metro;

/**
 * Passes the selection for a station key to the UI thread while the fragment is attached;
 * otherwise the selection is dropped.
 */
class MarkerSelectTask implements Runnable {
    final StationMapFragment fragment;
    final String key;

    MarkerSelectTask(StationMapFragment fragment, String key) {
        this.fragment = fragment;
        this.key = key;
    }

    @Override
    public void run() {
        // getActivity() returns null while the fragment is not attached to an activity.
        if (fragment.getActivity() == null) {
            // No UI thread to post to, so just return
            return;
        }
        // Activity not null, so post a runnable to update the UI
        fragment.getActivity().runOnUiThread(new MarkerSelectUiTask(this));
    }
}
