package com.google.android.gms.location;

/**
 * Stand-in for Google Play services' location Priority constants (the values of the real API).
 * {@link FusedLocationProviderClient} maps them to a LocationManager provider.
 */
public final class Priority {
    public static final int PRIORITY_HIGH_ACCURACY = 100;
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;
    public static final int PRIORITY_LOW_POWER = 104;
    public static final int PRIORITY_NO_POWER = 105;

    private Priority() {
    }
}
