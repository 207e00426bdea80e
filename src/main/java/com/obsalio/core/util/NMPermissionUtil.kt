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
import kotlin.jvm.JvmStatic

object NMPermissionUtil {
    const val PERMISSION_REQUEST_CODE = 1
    @JvmStatic
    fun doesHaveLocationPermission(context: Context?): Boolean {
        val fineLocationPermissionCheck = ContextCompat.checkSelfPermission(
            context!!,
            Manifest.permission.ACCESS_FINE_LOCATION
        )
        val coarseLocationPermissionCheck = ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_COARSE_LOCATION
        )
        // Both grants are required, so a coarse-only grant returns false.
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
        // Background location is requested with the others only on exactly API 29. From API 30 it
        // goes through requestBackgroundPermission separately.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
            permissionList.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        }

        // Each check returns 0 (granted) or -1 (denied), so the sum is 0 only if all are granted.
        // For example, two grants and one denial sum to -1.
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
        // Before API 24 there is no query for this, so notifications count as enabled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return notificationManager.areNotificationsEnabled()
        }
        return true
    }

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
                val result = grantResults.sum() == PackageManager.PERMISSION_GRANTED
                result
            }
            else -> {
                false
            }
        }
    }

    @JvmStatic
    fun hasLocationPermissionsInManifest(context: Context): Boolean {
        var pi: PackageInfo? = null
        try {
            pi = context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_PERMISSIONS)
        } catch (e: PackageManager.NameNotFoundException) {
        }
        val manifestPermissions = pi!!.requestedPermissions

        if (manifestPermissions != null && manifestPermissions.isNotEmpty()) {

            // Both coarse and fine must be declared. A count of 2 assumes each name appears once.
            return manifestPermissions.count { permission ->
                (permission == Manifest.permission.ACCESS_COARSE_LOCATION
                        || permission == Manifest.permission.ACCESS_FINE_LOCATION)
            } == 2
        }

        return false
    }

    @JvmStatic
    fun hasBackgroundLocationPermissionsInManifest(context: Context): Boolean {
        var pi: PackageInfo? = null
        try {
            pi = context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_PERMISSIONS)
        } catch (e: PackageManager.NameNotFoundException) {
        }
        val manifestPermissions = pi!!.requestedPermissions

        if (manifestPermissions != null && manifestPermissions.isNotEmpty()) {

            // This only checks that the permission is declared, not whether it is granted.
            return manifestPermissions.any { permission ->
                (permission == Manifest.permission.ACCESS_BACKGROUND_LOCATION)
            }
        }

        return false
    }

    @JvmStatic
    fun hasNotificationPermissionsInManifest(context: Context): Boolean {
        var pi: PackageInfo? = null
        try {
            pi = context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_PERMISSIONS)
        } catch (e: PackageManager.NameNotFoundException) {
        }
        val manifestPermissions = pi!!.requestedPermissions

        if (manifestPermissions != null && manifestPermissions.isNotEmpty()) {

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
        // Below API 29, foreground location also covers background use, so it reports 3.
        val state: Int = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            if (doesHaveLocationPermission(context)) {
                3
            } else {
                2
            }
        } else {
            if (NMPermissionUtil.doesHaveBackgroundLocationPermission(context)) {
                3
            } else {
                if (NMPermissionUtil.doesHaveLocationPermission(context)) {
                    4
                } else {
                    2
                }
            }
        }
        // An event is sent only when the state differs from the stored one, and the new state is
        // stored right after, so repeated calls don't resend.
        when (state) {
            2 -> {
                // During init, a denial is not reported while the stored state is still 0, the
                // initial value before any report.
                if (stateManager.locationPermission != 2
                    && (stateManager.locationPermission != 0 || !fromInit)) {
                    requestSender.sendRequestEvent(EventLocationAuth(2))
                    stateManager.locationPermission = 2
                }
            }
            3 -> {
                if (stateManager.locationPermission != 3) {
                    requestSender.sendRequestEvent(EventLocationAuth(3))
                    stateManager.locationPermission = 3
                    // With background access, location operations start here only from init. With
                    // foreground-only access they start on every change.
                    if (fromInit) {
                        NMSDKModule.obsalioExecutor.performLocationOperations()
                    }
                }
            }
            4 -> {
                if (stateManager.locationPermission != 4) {
                    requestSender.sendRequestEvent(EventLocationAuth(4))
                    stateManager.locationPermission = 4
                    NMSDKModule.obsalioExecutor.performLocationOperations()
                }
            }
        }
    }
}
