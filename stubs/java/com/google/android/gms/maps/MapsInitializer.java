// Stand-in for Google Maps (Play services) MapsInitializer: the map renderer is absent here, so there is nothing to initialize.
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {
    private MapsInitializer() {
    }

    /** Returns ConnectionResult.SUCCESS (0), as the real one does when Play services are present. */
    public static int initialize(Context context) {
        return 0;
    }
}
