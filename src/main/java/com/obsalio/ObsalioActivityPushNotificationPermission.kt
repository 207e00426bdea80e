/*
 * Runs a short-lived screen that, as soon as it is created, either shows the system
 * POST_NOTIFICATIONS prompt or opens the app's notification settings. Which one it uses depends on
 * a stored request count and on whether the system would show a rationale. On the prompt path,
 * onRequestPermissionsResult reports the outcome to requestSender, saves it in stateManager and
 * passes it to the pending permission listener. On the settings path, onResume waits for the user
 * to come back and then reads whether notifications are enabled. Both paths call the listener at
 * most once, clear it, and finish the activity.
 */
package com.obsalio

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import androidx.annotation.RequiresApi
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import com.obsalio.core.NMSDKModule
import com.obsalio.core.StateManager
import com.obsalio.core.network.RequestSender
import com.obsalio.core.util.NMPermissionUtil

/**
 * POST_NOTIFICATIONS is a runtime permission only from API 33, so this screen is limited to that
 * level and above.
 */
@RequiresApi(Build.VERSION_CODES.TIRAMISU)
class ObsalioActivityPushNotificationPermission : AppCompatActivity(),
    ActivityCompat.OnRequestPermissionsResultCallback {

    private val PUSH_NOTIFICATION_PERMISSION =
        Manifest.permission.POST_NOTIFICATIONS

    /**
     * The result callback matches on this code; a result carrying any other code only finishes the
     * activity.
     */
    private val PERMISSION_REQUEST_CODE = 1
    /**
     * Set once the settings screen has been launched, which switches onResume into checking mode.
     */
    private var isSettingsVisited: Boolean = false
    private var requestSender: RequestSender = NMSDKModule.requestSender
    private var stateManager: StateManager = NMSDKModule.stateManager

    private fun requestNotificationPermissions() {
        val perms = arrayListOf(PUSH_NOTIFICATION_PERMISSION)

        // A count at or below zero picks the settings screen. For example, a count of 0 with no
        // rationale opens settings, while a count of 2 goes straight to the system prompt.
        var shouldOpenSettings = stateManager.getNotificationPermissionRequestCount() <= 0
        // If shouldShowRequestPermissionRationale returns true. It means user denied the permission in the first prompt.
        if (shouldShowRequestPermissionRationale(PUSH_NOTIFICATION_PERMISSION)) {
            // Storing 1 means this call, and later calls until the count is lowered again, take
            // the prompt path instead of settings.
            stateManager.setNotificationPermissionRequestCount(1)
            shouldOpenSettings = false
        }
        if (shouldOpenSettings) {
            // EXTRA_APP_PACKAGE points the settings page at this app's own package.
            val intent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
            startActivity(intent)
            isSettingsVisited = true
        } else {
            // The answer arrives in onRequestPermissionsResult with PERMISSION_REQUEST_CODE.
            ActivityCompat.requestPermissions(this, perms.toTypedArray(), PERMISSION_REQUEST_CODE)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestNotificationPermissions()
    }


    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        if (requestCode == PERMISSION_REQUEST_CODE) {
            // An empty grantResults, which Android delivers when the request is cancelled, counts
            // as denied. Only the first entry is read because just one permission is requested.
            val permissionGranted = grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED
            if (permissionGranted) {
                requestSender.sendRequestPushEnable(PushManager.PUSH_STATE_SOURCE_SYSTEM)
                stateManager.putNotificationState(PushManager.PUSH_STATE_SOURCE_SYSTEM, true)
            } else {
                requestSender.sendRequestPushDisable(PushManager.PUSH_STATE_SOURCE_SYSTEM)
                stateManager.putNotificationState(PushManager.PUSH_STATE_SOURCE_SYSTEM, false)
            }
            // Runs for both outcomes, after the new state has been saved.
            stateManager.decreasePermissionRequestCount()
            // The listener is cleared after one call, so a later result or resume finds null and
            // only finishes.
            NMSDKModule.obsalioExecutor.getNotificationPermissionListener()?.let { listener ->
                listener.onSuccess(permissionGranted)
                NMSDKModule.obsalioExecutor.setNotificationPermissionListener(null)
            }
            finish()
        } else {
            finish()
        }
    }

    /**
     * Counts resumes while isSettingsVisited is set. The first resume follows onCreate before the
     * user has returned from settings, so it only increments; any later resume does the check.
     */
    var counter = 0

    override fun onResume() {
        super.onResume()
        if (isSettingsVisited) {
            if (counter == 0) {
                counter++
            } else {
                // Reads the current enabled state, since this path receives no permission
                // callback.
                val isGranted = NMPermissionUtil.areNotificationsEnabled(this)
                NMSDKModule.obsalioExecutor.getNotificationPermissionListener()?.let { listener ->
                    listener.onSuccess(isGranted)
                    NMSDKModule.obsalioExecutor.setNotificationPermissionListener(null)
                }
                finish()
            }

        }
    }

}
