package com.google.android.gms.location;

/**
 * Stand-in for Google Play services' LocationCallback: {@link FusedLocationProviderClient} calls
 * it with each location Android's LocationManager reports.
 */
public abstract class LocationCallback {
    public void onLocationResult(LocationResult result) {
    }
}
