package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Stand-in for Google Play services' GeofencingClient, which needs Google Play services on the
 * device. It keeps the geofences it is given, with their PendingIntent, per application context,
 * and removes them by request id or PendingIntent; it watches no location itself. A transition is
 * delivered by calling {@link #deliver(Context, String, int)} (an error by
 * {@link #deliverError(Context, String, int)}): the registered PendingIntent is sent with the
 * transition and the triggering request id filled in, which {@link GeofencingEvent#fromIntent}
 * reads back. Tasks are the real play-services-tasks ones, already complete.
 */
public class GeofencingClient {
    static final String EXTRA_TRANSITION = "com.google.android.gms.location.standin.TRANSITION";
    static final String EXTRA_TRIGGERING_IDS = "com.google.android.gms.location.standin.TRIGGERING_IDS";
    static final String EXTRA_ERROR_CODE = "com.google.android.gms.location.standin.ERROR_CODE";

    private static final class Registered {
        final Geofence geofence;
        final PendingIntent pendingIntent;

        Registered(Geofence geofence, PendingIntent pendingIntent) {
            this.geofence = geofence;
            this.pendingIntent = pendingIntent;
        }
    }

    // Keyed by the application context: each app (and each Robolectric test application) has its own.
    private static final Map<Context, Map<String, Registered>> REGISTRY = new WeakHashMap<>();

    private final Context context;

    GeofencingClient(Context context) {
        this.context = context.getApplicationContext();
    }

    private static Map<String, Registered> geofences(Context context) {
        Context key = context.getApplicationContext();
        Map<String, Registered> map = REGISTRY.get(key);
        if (map == null) {
            map = new LinkedHashMap<>();
            REGISTRY.put(key, map);
        }
        return map;
    }

    /** Keeps the request's geofences; a request id already present is replaced. */
    public Task<Void> addGeofences(GeofencingRequest request, PendingIntent pendingIntent) {
        synchronized (REGISTRY) {
            for (Geofence geofence : request.getGeofences()) {
                geofences(context).put(geofence.getRequestId(), new Registered(geofence, pendingIntent));
            }
        }
        return Tasks.forResult(null);
    }

    public Task<Void> removeGeofences(PendingIntent pendingIntent) {
        synchronized (REGISTRY) {
            Iterator<Registered> it = geofences(context).values().iterator();
            while (it.hasNext()) {
                if (it.next().pendingIntent.equals(pendingIntent)) it.remove();
            }
        }
        return Tasks.forResult(null);
    }

    public Task<Void> removeGeofences(List<String> requestIds) {
        synchronized (REGISTRY) {
            geofences(context).keySet().removeAll(requestIds);
        }
        return Tasks.forResult(null);
    }

    /** The request ids of the geofences kept for this application, in the order they were added. */
    public static List<String> registeredRequestIds(Context context) {
        synchronized (REGISTRY) {
            return new ArrayList<>(geofences(context).keySet());
        }
    }

    /**
     * Delivers a transition ({@link Geofence#GEOFENCE_TRANSITION_ENTER}, ...) of the geofence kept
     * under requestId: sends its PendingIntent with the transition and the id filled in. Returns
     * false when no such geofence is kept (or its PendingIntent was cancelled).
     */
    public static boolean deliver(Context context, String requestId, int transition) {
        Intent fillIn = new Intent()
                .putExtra(EXTRA_TRANSITION, transition)
                .putExtra(EXTRA_TRIGGERING_IDS, new String[]{requestId});
        return send(context, requestId, fillIn);
    }

    /** Delivers an error ({@link GeofenceStatusCodes}) to the PendingIntent of the geofence kept under requestId. */
    public static boolean deliverError(Context context, String requestId, int errorCode) {
        return send(context, requestId, new Intent().putExtra(EXTRA_ERROR_CODE, errorCode));
    }

    private static boolean send(Context context, String requestId, Intent fillIn) {
        Registered registered;
        synchronized (REGISTRY) {
            registered = geofences(context).get(requestId);
        }
        if (registered == null) return false;
        try {
            registered.pendingIntent.send(context, 0, fillIn);
            return true;
        } catch (PendingIntent.CanceledException e) {
            synchronized (REGISTRY) {
                geofences(context).remove(requestId);
            }
            return false;
        }
    }
}
