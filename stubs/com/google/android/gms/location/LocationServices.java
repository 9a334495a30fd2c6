package com.google.android.gms.location;

import android.content.Context;

/**
 * Stand-in for Google Play services' LocationServices (play-services-location), whose clients
 * need Google Play services on the device. It hands out the stand-in clients of this package:
 * geofences are kept in {@link GeofencingClient} and transitions are delivered with
 * {@link GeofencingClient#deliver}; locations come from Android's LocationManager.
 */
public final class LocationServices {
    private LocationServices() {
    }

    public static GeofencingClient getGeofencingClient(Context context) {
        return new GeofencingClient(context);
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
