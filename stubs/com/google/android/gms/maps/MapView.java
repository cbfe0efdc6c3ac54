// Stand-in for Google Play services' MapView: draws no map and fetches nothing.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {

    private final GoogleMap map = new GoogleMap();

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * This is empty, as are onResume and onDestroy; the real MapView passes these lifecycle calls
     * on to the map and shows nothing without onCreate.
     */
    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onDestroy() {
    }

    /** Hands the map to the callback on the main thread, as the real one does once it is loaded. */
    public void getMapAsync(final OnMapReadyCallback callback) {
        // This can be called from any thread here, whereas the real getMapAsync must be called on
        // the main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }
}
