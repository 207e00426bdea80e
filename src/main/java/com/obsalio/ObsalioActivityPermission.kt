/*
 * Lets the SDK ask for location permissions from any context. newIntent stores a permission type
 * in the intent. onCreate starts the matching request through NMPermissionUtil, or finishes when
 * no request is made. onRequestPermissionsResult reports the new permission state. On a grant it
 * then either sends a background-location event or runs location operations, and it always
 * finishes.
 */
package com.obsalio

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle

import androidx.core.app.ActivityCompat

import com.obsalio.core.NMSDKModule
import com.obsalio.core.util.NMPermissionUtil
import com.obsalio.events.ObsalioEventBackgroundLocationPermission

internal class ObsalioActivityPermission : Activity(),
    ActivityCompat.OnRequestPermissionsResultCallback {

    companion object {
        /**
         * Values stored under PERMISSION_KEY; NOT_DEFINED is also the default when the extra is
         * missing.
         */
        const val NOT_DEFINED = -1
        const val LOCATION_PERMISSION = 0
        const val BACKGROUND_LOCATION_PERMISSION = 1
        private const val PERMISSION_KEY = "PERMISSION"

        @JvmStatic
        internal fun newIntent(context: Context, permissionType: Int): Intent {
            val intent = Intent(context, ObsalioActivityPermission::class.java)
            // NO_HISTORY keeps the screen out of the back stack, and NEW_TASK allows a start from
            // a non-activity context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.putExtra(PERMISSION_KEY, permissionType)
            return intent
        }
    }

    /**
     * Set once in onCreate and read again in the result callback to pick the follow-up action.
     */
    private var selectedType = NOT_DEFINED
    private val stateManager = NMSDKModule.stateManager
    private val requestSender = NMSDKModule.requestSender
    private val obsalioExecutor = NMSDKModule.obsalioExecutor
    private val logger = NMSDKModule.logger

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        selectedType = intent.getIntExtra(PERMISSION_KEY, NOT_DEFINED)
        if (selectedType == NOT_DEFINED) {
            finish()
            return
        }

        if (selectedType == LOCATION_PERMISSION) {
            // Nothing to ask: no result will come, so finish here.
            if (!NMPermissionUtil.checkPermissions(this)) finish()
        } else if (selectedType == BACKGROUND_LOCATION_PERMISSION) {
            // Background location is requested only above API 29 (Q); on Q and earlier the
            // activity finishes without asking.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                // A false return means no request was started, so no result callback will arrive.
                if (!NMPermissionUtil.requestBackgroundPermission(this)) finish()
            } else {
                finish()
            }
        } else {
            finish()
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Only the SDK's own request code is handled. Any other code goes straight to finish.
        if (requestCode == NMPermissionUtil.PERMISSION_REQUEST_CODE) {
            // The permission state is reported before the grant is checked, so it is sent whether
            // or not the user granted.
            NMPermissionUtil.checkLocationPermissionAndSendEvent(this,
                stateManager,
                requestSender,
                false)

            if (NMPermissionUtil.processPermissionsResult(grantResults)) {
                // Above Q, a foreground grant is followed by a background-location event instead
                // of running location operations directly.
                if (selectedType == LOCATION_PERMISSION) {
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                        val event = ObsalioEventBackgroundLocationPermission()
                        requestSender.sendRequestEvent(event)
                    } else {
                        obsalioExecutor.performLocationOperations()
                    }
                } else if (selectedType == BACKGROUND_LOCATION_PERMISSION) {
                    obsalioExecutor.performLocationOperations()
                }
            } else {
                logger.i("Requested runtime permissions were denied!")
            }
        }

        // Reached on every path, including other request codes and denials, so the screen never
        // stays open.
        finish()
    }
}
