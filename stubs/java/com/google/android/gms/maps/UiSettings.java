// Stand-in for Google Maps' UiSettings: which map controls are on; kept, nothing is drawn.
package com.google.android.gms.maps;

public final class UiSettings {
    private boolean mapToolbarEnabled;

    public void setMapToolbarEnabled(boolean enabled) {
        mapToolbarEnabled = enabled;
    }
}
