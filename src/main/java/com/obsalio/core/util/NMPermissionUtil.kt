/*
 * Checks and requests location permissions, checks notification state, and reads the app's
 * manifest for declared permissions. A location request uses request code 1. The grant results
 * coming back are passed to processPermissionsResult, which sums them, since a granted result is
 * zero. checkLocationPermissionAndSendEvent maps the current grants to an EventLocationAuth level
 * and compares it with stateManager.locationPermission. It sends an event and stores the new level
 * only on a change, and sometimes starts location work through NMSDKModule.obsalioExecutor.
 */
package com.obsalio.core.util

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import androidx.annotation.RequiresApi
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.obsalio.EventLocationAuth
import com.obsalio.core.NMSDKModule
import com.obsalio.core.StateManager
import com.obsalio.core.network.RequestSender

object NMPermissionUtil {
    /**
     * The activity's onRequestPermissionsResult gets this code back with the results from
     * requestPermissions.
     */
    const val PERMISSION_REQUEST_CODE = 1
    @JvmStatic
    fun doesHaveLocationPermission(context: Context?): Boolean {
        // True only when both fine and coarse are granted; a null context throws here.
        val fineLocationPermissionCheck = ContextCompat.checkSelfPermission(
            context!!,
            Manifest.permission.ACCESS_FINE_LOCATION
        )
        val coarseLocationPermissionCheck = ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_COARSE_LOCATION
        )
        return fineLocationPermissionCheck == PackageManager.PERMISSION_GRANTED &&
                coarseLocationPermissionCheck == PackageManager.PERMISSION_GRANTED
    }

    @JvmStatic
    @RequiresApi(Build.VERSION_CODES.Q)
    fun doesHaveBackgroundLocationPermission(context: Context?): Boolean {
        val backgroundLocationPermissionCheck = ContextCompat.checkSelfPermission(
            context!!,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION
        )
        return backgroundLocationPermissionCheck == PackageManager.PERMISSION_GRANTED
    }

    @JvmStatic
    fun hasLocationAccess(context: Context): Boolean {
        // The manifest check comes first, so the runtime check runs only for permissions the app
        // declares.
        return hasLocationPermissionsInManifest(context) && doesHaveLocationPermission(context)
    }

    /**
     * Returns false when everything is already granted and nothing was asked.
     */
    @JvmStatic
    fun checkPermissions(activity: Activity): Boolean {
        val permissionList: ArrayList<String> = arrayListOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
        )
        // Background location joins the same request only on exactly API 29; on API 30 and later
        // it is asked separately through requestBackgroundPermission.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
            permissionList.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        }

        // Returning true means a system request was started, and its result arrives later in
        // onRequestPermissionsResult.
        if (isPermissionsGranted(activity, permissionList) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(activity, permissionList)
            return true
        }
        return false
    }

    @JvmStatic
    @RequiresApi(Build.VERSION_CODES.R)
    fun requestBackgroundPermission(activity: Activity): Boolean {
        val permissionList: ArrayList<String> = arrayListOf(
            Manifest.permission.ACCESS_BACKGROUND_LOCATION,
        )
        if (isPermissionsGranted(activity, permissionList) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(activity, permissionList)
            return true
        }
        return false
    }

    @JvmStatic
    fun areNotificationsEnabled(context: Context): Boolean {
        val notificationManager = context.applicationContext
            .getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Below API 24 this method does not query the manager and treats notifications as enabled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return notificationManager.areNotificationsEnabled()
        }
        return true
    }

    /**
     * Example: fine granted (0) and coarse denied (-1) sum to -1, which is not PERMISSION_GRANTED,
     * so the callers above send a request.
     */
    private fun isPermissionsGranted(activity: Activity, permissionList: ArrayList<String>): Int {
        // PERMISSION_GRANTED : Constant Value: 0
        // PERMISSION_DENIED : Constant Value: -1
        return permissionList.sumOf { ContextCompat.checkSelfPermission(activity, it) }
    }

    private fun requestPermissions(activity: Activity, permissionList: ArrayList<String>) {
        ActivityCompat.requestPermissions(
            activity,
            permissionList.toTypedArray(),
            PERMISSION_REQUEST_CODE
        )
    }

    @JvmStatic
    fun processPermissionsResult(grantResults: IntArray): Boolean {
        return when {
            grantResults.isNotEmpty() -> {
                // The sum is 0 only when every result is granted. An empty result array (the
                // request was interrupted) grants nothing.
                grantResults.sum() == PackageManager.PERMISSION_GRANTED
            }
            else -> {
                false
            }
        }
    }

    @JvmStatic
    fun hasLocationPermissionsInManifest(context: Context): Boolean {
        var packageInfo: PackageInfo? = null
        try {
            // requestedPermissions is null when the manifest declares no permissions, and such an
            // array yields false below.
            packageInfo = context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_PERMISSIONS)
        } catch (e: PackageManager.NameNotFoundException) {
        }
        val manifestPermissions = packageInfo!!.requestedPermissions

        if (manifestPermissions != null && manifestPermissions.isNotEmpty()) {

            // A count of 2 means both coarse and fine appear among the declared entries; a single
            // one gives false.
            return manifestPermissions.count { permission ->
                (permission == Manifest.permission.ACCESS_COARSE_LOCATION
                        || permission == Manifest.permission.ACCESS_FINE_LOCATION)
            } == 2
        }

        return false
    }

    @JvmStatic
    fun hasBackgroundLocationPermissionsInManifest(context: Context): Boolean {
        var packageInfo: PackageInfo? = null
        try {
            packageInfo = context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_PERMISSIONS)
        } catch (e: PackageManager.NameNotFoundException) {
        }
        val manifestPermissions = packageInfo!!.requestedPermissions

        if (manifestPermissions != null && manifestPermissions.isNotEmpty()) {

            // One matching entry is enough, unlike the two-entry rule for foreground location.
            return manifestPermissions.any { permission ->
                (permission == Manifest.permission.ACCESS_BACKGROUND_LOCATION)
            }
        }

        return false
    }

    @JvmStatic
    fun hasNotificationPermissionsInManifest(context: Context): Boolean {
        var packageInfo: PackageInfo? = null
        try {
            packageInfo = context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_PERMISSIONS)
        } catch (e: PackageManager.NameNotFoundException) {
        }
        val manifestPermissions = packageInfo!!.requestedPermissions

        if (manifestPermissions != null && manifestPermissions.isNotEmpty()) {

            // Compared by value with the string constant declared below.
            return manifestPermissions.any { permission ->
                (permission == PUSH_NOTIFICATION_PERMISSION)
            }
        }

        return false
    }

    const val PUSH_NOTIFICATION_PERMISSION = "android.permission.POST_NOTIFICATIONS"

    // Status codes: 2 = no location permission, 3 = background granted (or location granted before Q),
    // 4 = only foreground location granted
    @JvmStatic
    fun checkLocationPermissionAndSendEvent(
        context: Context?,
        stateManager: StateManager,
        requestSender: RequestSender,
        fromInit: Boolean) {
        // Below API 29, foreground location also covers background use, so it reports ALWAYS.
        val state: Int = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            if (doesHaveLocationPermission(context)) {
                EventLocationAuth.ALWAYS
            } else {
                EventLocationAuth.DENIED
            }
        } else {
            // From API 29 a background grant alone yields ALWAYS. Without it, foreground fine and
            // coarse yield WHEN_IN_USE, and otherwise DENIED.
            if (NMPermissionUtil.doesHaveBackgroundLocationPermission(context)) {
                EventLocationAuth.ALWAYS
            } else {
                if (NMPermissionUtil.doesHaveLocationPermission(context)) {
                    EventLocationAuth.WHEN_IN_USE
                } else {
                    EventLocationAuth.DENIED
                }
            }
        }
        // Each branch acts only when the level differs from the stored one, so repeated calls with
        // unchanged grants send nothing.
        when (state) {
            EventLocationAuth.DENIED -> {
                // During init, a denial is not reported while the stored state is still NOT_DETERMINED, the
                // initial value before any report.
                if (stateManager.locationPermission != EventLocationAuth.DENIED
                    && (stateManager.locationPermission != EventLocationAuth.NOT_DETERMINED || !fromInit)) {
                    // Example: with fromInit true and NOT_DETERMINED stored, nothing is sent or
                    // stored. A later call with fromInit false sends DENIED and stores it.
                    requestSender.sendRequestEvent(EventLocationAuth(EventLocationAuth.DENIED))
                    stateManager.locationPermission = EventLocationAuth.DENIED
                }
            }
            EventLocationAuth.ALWAYS -> {
                if (stateManager.locationPermission != EventLocationAuth.ALWAYS) {
                    requestSender.sendRequestEvent(EventLocationAuth(EventLocationAuth.ALWAYS))
                    stateManager.locationPermission = EventLocationAuth.ALWAYS
                    // A change to ALWAYS starts location work only during init. A change to
                    // WHEN_IN_USE starts it on every change.
                    if (fromInit) {
                        NMSDKModule.obsalioExecutor.performLocationOperations()
                    }
                }
            }
            EventLocationAuth.WHEN_IN_USE -> {
                if (stateManager.locationPermission != EventLocationAuth.WHEN_IN_USE) {
                    requestSender.sendRequestEvent(EventLocationAuth(EventLocationAuth.WHEN_IN_USE))
                    stateManager.locationPermission = EventLocationAuth.WHEN_IN_USE
                    NMSDKModule.obsalioExecutor.performLocationOperations()
                }
            }
        }
    }
}
