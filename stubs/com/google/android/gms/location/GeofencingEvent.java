package com.google.android.gms.location;

import android.content.Intent;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Play services' GeofencingEvent: reads the transition, triggering request
 * ids or error code that {@link GeofencingClient#deliver} / {@link GeofencingClient#deliverError}
 * put on the intent sent to the registered PendingIntent. The triggering geofences carry their
 * request id only.
 */
public class GeofencingEvent {
    private final int errorCode;
    private final int geofenceTransition;
    private final List<Geofence> triggeringGeofences;

    private GeofencingEvent(int errorCode, int geofenceTransition, List<Geofence> triggeringGeofences) {
        this.errorCode = errorCode;
        this.geofenceTransition = geofenceTransition;
        this.triggeringGeofences = triggeringGeofences;
    }

    /** An intent without the stand-in's extras gives an event with no error, transition -1 and no geofences. */
    public static GeofencingEvent fromIntent(Intent intent) {
        int errorCode = intent.getIntExtra(GeofencingClient.EXTRA_ERROR_CODE, -1);
        int transition = intent.getIntExtra(GeofencingClient.EXTRA_TRANSITION, -1);
        List<Geofence> geofences = new ArrayList<>();
        String[] ids = intent.getStringArrayExtra(GeofencingClient.EXTRA_TRIGGERING_IDS);
        if (ids != null) {
            for (String id : ids) {
                geofences.add(new Geofence(id, 0.0, 0.0, 0f, transition, Geofence.NEVER_EXPIRE));
            }
        }
        return new GeofencingEvent(errorCode, transition, geofences);
    }

    public boolean hasError() {
        return errorCode != -1;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public int getGeofenceTransition() {
        return geofenceTransition;
    }

    public List<Geofence> getTriggeringGeofences() {
        return triggeringGeofences;
    }
}
