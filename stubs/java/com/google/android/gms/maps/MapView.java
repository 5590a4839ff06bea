// Stand-in for Google Maps (Play services) MapView: the map renderer is absent here; an empty FrameLayout that owns one stand-in GoogleMap and hands it to getMapAsync callbacks, so the app's code runs.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private GoogleMap map;
    private boolean destroyed;

    public MapView(Context context) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Like the real one, the map arrives later on the main thread, not during this call.
     */
    public void getMapAsync(final OnMapReadyCallback callback) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!destroyed) {
                    callback.onMapReady(getMap());
                }
            }
        });
    }

    /** The map of this view (an old API name, kept here so a test can reach the map). */
    public GoogleMap getMap() {
        if (map == null) {
            map = new GoogleMap();
        }
        return map;
    }

    public void onCreate(Bundle savedInstanceState) {
        destroyed = false;
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
        destroyed = true;
    }

    public void onLowMemory() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }
}
