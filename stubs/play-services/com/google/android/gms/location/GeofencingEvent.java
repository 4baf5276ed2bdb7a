package com.google.android.gms.location;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Play Services' geofencing event (not served here). The system sends the app's
 * service an intent with the extras "transition" (Geofence.GEOFENCE_TRANSITION_*),
 * "geofence_ids" (the triggering request ids) and, on failure, "error_code"
 * (GeofenceStatusCodes); this reads them back.
 */
public class GeofencingEvent {

    public static final String EXTRA_TRANSITION = "transition";
    public static final String EXTRA_GEOFENCE_IDS = "geofence_ids";
    public static final String EXTRA_ERROR_CODE = "error_code";

    private int errorCode;
    private int transition;
    private List<Geofence> triggeringGeofences;

    /**
     * A null intent throws here, unlike Play Services' fromIntent, which returns null for it.
     */
    public static GeofencingEvent fromIntent(Intent intent) {
        GeofencingEvent event = new GeofencingEvent();
        event.errorCode = intent.getIntExtra(EXTRA_ERROR_CODE, -1);
        event.transition = intent.getIntExtra(EXTRA_TRANSITION, -1);
        event.triggeringGeofences = new ArrayList<Geofence>();
        ArrayList<String> ids = intent.getStringArrayListExtra(EXTRA_GEOFENCE_IDS);
        if (ids != null) {
            for (final String id : ids) {
                event.triggeringGeofences.add(new Geofence() {
                    @Override
                    public String getRequestId() {
                        return id;
                    }
                });
            }
        }
        return event;
    }

    public boolean hasError() {
        return errorCode != -1;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public int getGeofenceTransition() {
        return transition;
    }

    public List<Geofence> getTriggeringGeofences() {
        return triggeringGeofences;
    }
}
