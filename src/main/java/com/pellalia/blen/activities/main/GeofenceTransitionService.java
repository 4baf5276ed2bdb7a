/*
 * Receives geofencing events on an IntentService worker thread and turns enter and exit
 * transitions into a running count kept by SMManager, plus an app-wide broadcast. onHandleIntent
 * parses the event and stops after logging if it carries an error. Otherwise it fetches the
 * SMManager singleton the first time it is needed and adjusts the count by the number of
 * triggering geofences. The private helpers build a transition description, an error message, and
 * a notification that opens into MainKeyListActivity's parent stack.
 */
package com.pellalia.blen.activities.main;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.TextUtils;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.GeofencingEvent;
import com.pellalia.blen.R;
import com.pellalia.blen.utils.ILog;
import com.pellalia.blen.utils.SMManager;

import java.util.ArrayList;
import java.util.List;

public class GeofenceTransitionService extends IntentService {
	/**
	 * Fixed id, so each posted notification replaces the previous one instead of stacking.
	 */
	public static final int GEOFENCE_NOTIFICATION_ID = 123;
	private static final String TAG = GeofenceTransitionService.class
	    .getSimpleName();
	public static final String ENTER_REGION = "ENTER_REGION";
	public static final String EXIT_REGION = "EXIT_REGION";

	public static final String DELETE_REGION = "ENTER_REGION";

	public GeofenceTransitionService() {
		super(TAG); // use TAG to name the IntentService worker thread
	}

	/**
	 * Fetched on first use and kept for later intents handled by the same service instance.
	 */
	private SMManager sm;

	@Override
	protected void onHandleIntent(Intent intent) {
		ILog.e("Retrieve the Geofencing intent");
		GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
		// Handling errors
		if (geofencingEvent.hasError()) {
			String errorMsg = getErrorString(geofencingEvent.getErrorCode());
			ILog.e(errorMsg);
			return;
		}
		if (sm == null) {
			sm = SMManager.getInstance(getApplicationContext());
		}
		int geoFenceTransition = geofencingEvent.getGeofenceTransition();
		List<Geofence> triggerList = geofencingEvent.getTriggeringGeofences();

		// Entering two geofences at once raises the count by 2. Transitions other than enter and
		// exit, such as dwell, change nothing and send no broadcast.
		if (geoFenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER) {
			sm.increaseEnterCount(triggerList.size());

			Intent regionIntent = new Intent(ENTER_REGION);
			// Sent with sendBroadcast on the application context, so any receiver registered for
			// the ENTER_REGION action string hears it.
			getApplicationContext().sendBroadcast(regionIntent);

		} else if (geoFenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT) {
			sm.decreaseEnterCount(triggerList.size());
			Intent regionIntent = new Intent(EXIT_REGION);
			getApplicationContext().sendBroadcast(regionIntent);

		}
	}

	/**
	 * Builds text such as "Entering home, work" from the transition and the request ids of the
	 * geofences that fired.
	 */
	private String getGeofenceTrasitionDetails(int geoFenceTransition,
	    List<Geofence> triggeringGeofences) {

		ArrayList<String> triggeringGeofencesList = new ArrayList<String>();

		for (Geofence geofence : triggeringGeofences) {
			triggeringGeofencesList.add(geofence.getRequestId());
		}

		String status = null;

		if (geoFenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER)
			status = "Entering ";
		else if (geoFenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT)
			status = "Exiting ";

		return status + TextUtils.join(", ", triggeringGeofencesList);
	}

	/**
	 * Maps the three geofencing status codes it knows to short messages; every other code yields
	 * "Unknown error.".
	 */
	private String getErrorString(int errorCode) {
		String errMsg = "";
		switch (errorCode) {
		case GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE:
			errMsg = "GeoFence not available";
			break;
		case GeofenceStatusCodes.GEOFENCE_TOO_MANY_GEOFENCES:
			errMsg = "Too many GeoFences";
			break;
		case GeofenceStatusCodes.GEOFENCE_TOO_MANY_PENDING_INTENTS:
			errMsg = "Too many pending intents";
			break;
		default:
			errMsg = "Unknown error.";

		}
		return errMsg;
	}

	private void sendNotification(String msg) {
		// Request code 0 with FLAG_UPDATE_CURRENT means repeated calls reuse one pending intent
		// and refresh its extras.
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
		stackBuilder.addParentStack(MainKeyListActivity.class);
		PendingIntent notificationPendingIntent = stackBuilder
		    .getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationManager notificatioMng = (NotificationManager) this
		    .getSystemService(Context.NOTIFICATION_SERVICE);
		notificatioMng.notify(GEOFENCE_NOTIFICATION_ID,
		    createNotification(msg, notificationPendingIntent));
	}

	private Notification createNotification(String msg,
	    PendingIntent notificationPendingIntent) {
		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(
		    this);
		// Auto-cancel removes the notification once it is tapped; the defaults play the system
		// sound, vibration and light.
		notificationBuilder.setSmallIcon(R.drawable.ic_launcher)
		    .setContentTitle(msg)
		    .setContentText("Geofence Notification!")
		    .setContentIntent(notificationPendingIntent)
		    .setDefaults(Notification.DEFAULT_SOUND
		        | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
		    .setAutoCancel(true);

		return notificationBuilder.build();
	}
}
