/*
 * Background IntentService that receives geofence transition intents and hands each non-null one
 * to the SDK location manager. A null intent is logged and dropped.
 */
package com.obsalio;

import android.app.IntentService;
import android.content.Intent;

import com.obsalio.core.NMSDKModule;

public final class ObsalioGeofenceService extends IntentService {

    public ObsalioGeofenceService() {
        // IntentService uses this name for its worker thread.
        super("ObsalioGeofenceService");
    }

    @Override protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            NMSDKModule.getLogger().d("Received geofence data is null!");
            return;
        }

        NMSDKModule.getLocationManager().handleGeofenceTransition(intent);
    }
}
