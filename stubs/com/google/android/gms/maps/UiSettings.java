// Stand-in for Google Maps' UiSettings: no map is drawn, so there are no gestures to switch.
package com.google.android.gms.maps;

public final class UiSettings {
    public void setAllGesturesEnabled(boolean enabled) {
    }
}
