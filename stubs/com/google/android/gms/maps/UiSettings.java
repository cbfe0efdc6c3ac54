// Stand-in for Google Play services' UiSettings: it keeps the compass and gesture flags it is given.
package com.google.android.gms.maps;

public final class UiSettings {

    /**
     * All three flags start false here, whereas a real map starts with them enabled, so true
     * readings in the tests come from the activity's own setter calls.
     */
    private boolean compass, rotateGestures, scrollGestures;

    public void setCompassEnabled(boolean enabled) {
        compass = enabled;
    }

    public boolean isCompassEnabled() {
        return compass;
    }

    /**
     * The flag is dropped here, whereas the real UiSettings keeps it and shows or hides the
     * button.
     */
    public void setMyLocationButtonEnabled(boolean enabled) {
    }

    public void setRotateGesturesEnabled(boolean enabled) {
        rotateGestures = enabled;
    }

    public boolean isRotateGesturesEnabled() {
        return rotateGestures;
    }

    public void setScrollGesturesEnabled(boolean enabled) {
        scrollGestures = enabled;
    }

    public boolean isScrollGesturesEnabled() {
        return scrollGestures;
    }
}
