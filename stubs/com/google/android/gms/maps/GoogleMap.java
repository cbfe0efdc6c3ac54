// Stand-in for Google Play services' GoogleMap: it draws nothing, and keeps the camera position,
// the polylines and the my-location flag it is given, so that they can be read back.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    private final UiSettings uiSettings = new UiSettings();
    private final List<Polyline> polylines = new ArrayList<>();
    /**
     * This stays null until the first animateCamera, whereas the real map always reports a camera
     * position.
     */
    private CameraPosition cameraPosition;
    private boolean myLocationEnabled;

    /**
     * This only records the flag, whereas the real map throws a SecurityException when no location
     * permission has been granted.
     */
    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public Polyline addPolyline(PolylineOptions options) {
        // The polyline keeps the options object itself, so points added to those options later
        // show up in it; the real map takes the options as they stand at the call.
        Polyline polyline = new Polyline(options);
        polylines.add(polyline);
        return polyline;
    }

    /** The polylines added so far, oldest first. The real map has no such list. */
    public List<Polyline> getPolylines() {
        return polylines;
    }

    /** Moves at once to where the update leads. */
    public void animateCamera(CameraUpdate update) {
        cameraPosition = update.position;
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }
}
