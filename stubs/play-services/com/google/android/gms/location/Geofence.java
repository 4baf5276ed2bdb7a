package com.google.android.gms.location;

/**
 * Stand-in for Play Services' geofence (not served here): a region known by its request id.
 */
public interface Geofence {

    int GEOFENCE_TRANSITION_ENTER = 1;
    int GEOFENCE_TRANSITION_EXIT = 2;

    String getRequestId();
}
