/*
 * Groups stateless helpers that the SDK uses around notifications and app metadata. These cover
 * permission and feature probes, resource lookups by name with fallbacks, notification channel id
 * naming, launcher and push intent selection, screen-name resolution for tracking, and push
 * payload parsing from a Bundle. Most helpers take a Context and work on their own. The only
 * shared state is the cached version code and name, which are filled on the first successful
 * lookup and returned from then on. The icon helpers both go through getDrawableResId, and the
 * intent helpers choose their target activity from the "at" field of a JSON action.
 */
package com.obsalio.core.util

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.text.TextUtils
import android.view.View

import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.obsalio.ObsalioActivityPush
import com.obsalio.ObsalioActivityPushDoNothing
import com.obsalio.ObsalioInteractiveAction
import com.obsalio.ObsalioPushObject
import com.obsalio.ObsalioScreenTrackable
import com.obsalio.PushManager
import com.obsalio.R
import com.obsalio.core.NMSDKModule
import com.obsalio.core.serialization.GsonUtil

object ObsalioUtils {

    /**
     * The values -1 and "-1" mean "not cached yet". If the real value equals the sentinel, the
     * lookup simply repeats on every call.
     */
    private var versionCode = -1
    private var versionName = "-1"

    @JvmStatic
    fun doesHaveVibratePermission(context: Context) : Boolean {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.VIBRATE) == PackageManager.PERMISSION_GRANTED
    }

    @JvmStatic
    fun doesHaveWebContentReceiver(context: Context) : Boolean {

        // The query is limited to the app's own package, so it returns true only when this app
        // declares a receiver for that action.
        val receiverIntent = Intent("com.obsalio.web.content.SHOW")
        receiverIntent.`package` = context.packageName

        val registeredReceivers = context.packageManager.queryBroadcastReceivers(receiverIntent, PackageManager.GET_INTENT_FILTERS)
        return registeredReceivers.isNotEmpty()
    }

    /**
     * Tests availability by loading the class by name. Only Exception is caught, so an Error
     * raised while loading the class propagates to the caller.
     */
    @JvmStatic
    fun isGooglePlayLocationLibraryAvailable(): Boolean {

        val locationServicesClass = "com.google.android.gms.location.LocationServices"
        return try {
            Class.forName(locationServicesClass)
            true
        } catch (e: Exception) {
            false
        }
    }

    @JvmStatic
    fun isLocationSettingOn(context: Context): Boolean {
        // A missing setting, which throws SettingNotFoundException, is treated as location off.
        return try {
            val locationMode = Settings.Secure.getInt(context.contentResolver, Settings.Secure.LOCATION_MODE)
            locationMode != Settings.Secure.LOCATION_MODE_OFF
        } catch (e: Exception) {
            false
        }
    }

    /**
     * A null or empty name, or a name that matches no drawable or mipmap, falls back to the app's
     * own launcher icon.
     */
    @JvmStatic
    fun getSmallIconId(context: Context, smallIconName : String?) : Int {
        if (TextUtils.isEmpty(smallIconName)) {
            return context.applicationInfo.icon
        }

        val drawableResId = getDrawableResId(context, smallIconName!!)
        return if (drawableResId != 0) {
            drawableResId
        } else {
            context.applicationInfo.icon
        }
    }

    /**
     * Works the same way as getSmallIconId, but the fallback is a transparent placeholder icon, so
     * a notification action is still given an icon id.
     */
    @JvmStatic
    fun getActionIconId(context: Context, actionIconName: String?) : Int {
        if (TextUtils.isEmpty(actionIconName)) {
            return R.drawable.obsalio_ic_action_transparent
        }

        val drawableResId = getDrawableResId(context, actionIconName!!)
        return if (drawableResId != 0) {
            drawableResId
        } else {
            R.drawable.obsalio_ic_action_transparent
        }
    }

    /**
     * Searches the drawable resources first, then mipmap. It returns 0 when neither has a resource
     * of that name.
     */
    @JvmStatic
    fun getDrawableResId(context : Context, drawableName : String) : Int {
        val resources = context.resources
        var resId = resources.getIdentifier(drawableName, "drawable", context.packageName)

        if (resId == 0) {
            resId = resources.getIdentifier(drawableName, "mipmap", context.packageName)
        }

        return resId
    }

    @JvmStatic
    fun getApplicationTitle(context: Context) : CharSequence {
        val packageManager = context.packageManager
        val applicationInfo = context.applicationInfo
        return packageManager.getApplicationLabel(applicationInfo)
    }

    @JvmStatic
    fun getSoundUri(context: Context, sound: String) : Uri? {
        val packageName = context.packageName
        val resId = context.resources.getIdentifier(sound, "raw", packageName)
        return if (resId != 0) {
            Uri.parse("android.resource://$packageName/raw/$sound")
        } else {
            null
        }
    }

    @JvmStatic
    fun getLauncherIntent(context: Context): Intent? {
        val logger = NMSDKModule.logger
        val packageName = context.packageName
        val packageManager = context.packageManager

        // First try standard method
        val intent = packageManager.getLaunchIntentForPackage(packageName)
        // When the launcher class loads in this process, a new explicit Intent is built from it.
        // That Intent does not carry over the action, categories or flags of the one the package
        // manager returned.
        if (intent?.component != null) {
            val className = intent.component!!.className
            logger.i(String.format("Launcher intent detected: %s", className))
            return try {
                val launcherClass = Class.forName(className)
                Intent(context, launcherClass)
            } catch (e: ClassNotFoundException) {
                logger.i("Class not found for component: $className. Using original launch intent.")
                intent
            }
        }

        logger.d("Standard launch intent not found. Attempting manual resolution for: $packageName")

        // If not found, try resolving manually
        val resolveIntent = Intent(Intent.ACTION_MAIN).apply {
            addCategory(Intent.CATEGORY_LAUNCHER)
            setPackage(packageName)
        }

        // When several activities match, the first one the package manager lists is used.
        val resolveInfos = packageManager.queryIntentActivities(resolveIntent, 0)
        return if (resolveInfos.isNotEmpty()) {
            val activityInfo = resolveInfos[0].activityInfo
            logger.i("Fallback launcher activity identified: ${activityInfo.name}")
            Intent(Intent.ACTION_MAIN).apply {
                addCategory(Intent.CATEGORY_LAUNCHER)
                setClassName(activityInfo.packageName, activityInfo.name)
            }
        } else {
            logger.e("Failed to resolve any launcher activity for package: $packageName")
            null
        }
    }

    @JvmStatic
    fun isNotificationEnabled(context: Context) : Boolean {
        // Reflects the app-wide notification switch, not the state of any single channel.
        return NotificationManagerCompat.from(context).areNotificationsEnabled()
    }

    @SuppressLint("WrongConstant")
    @JvmStatic
    fun isApplicationInstalled(context: Context, packageName : String?) : Boolean {
        // The caller must pass a non-null packageName. Only NameNotFoundException is turned into
        // false.
        return try {
            val packageManager = context.packageManager
            packageManager.getApplicationInfo(packageName!!, 0)
            true
        } catch (e : PackageManager.NameNotFoundException) {
            false
        }
    }

    @JvmStatic
    fun isVersionOreoOrAbove() : Boolean {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
    }

    @JvmStatic
    fun getChannelId(context: Context): String {
        // Channel ids are the package name plus a suffix, for example "com.example.app.default".
        // Calling getSoundChannelId with "default" gives this same id.
        return context.packageName + ".default"
    }

    @JvmStatic
    fun getSilentChannelId(context: Context) : String {
        return context.packageName + ".sdxsilent"
    }

    @JvmStatic
    fun getOnlyVibrateChannelId(context: Context) : String {
        return context.packageName + ".vibrate"
    }

    @JvmStatic
    fun getSoundChannelId(context: Context, id: String): String {
        return "${context.packageName}.${id}"
    }

    @JvmStatic
    fun getVersionCode(ctx: Context) : Int {
        // The value is cached only after a successful lookup. A failure returns -1 and the next
        // call tries again.
        if (versionCode != -1) {
            return versionCode
        }

        try {
            val packageInfo = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
            versionCode = packageInfo.versionCode
        } catch (e : PackageManager.NameNotFoundException) {
            e.printStackTrace()
            return -1
        }

        return versionCode
    }

    @JvmStatic
    fun getVersionName(ctx: Context): String {
        if (versionName != "-1") {
            return versionName
        }

        try {
            val packageInfo = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
            // A null versionName is stored as "-1", which leaves the cache empty, so the package
            // info is read again on every call.
            versionName = packageInfo.versionName ?: "-1"
        } catch (e : PackageManager.NameNotFoundException) {
            e.printStackTrace()
            return "-1"
        }

        return versionName
    }

    @JvmStatic
    fun getContentIntent(pushObject: ObsalioPushObject, context: Context) : Intent {
        val pushAction = pushObject.pushAction

        // An "at" value of 3 routes to ObsalioActivityPushDoNothing. A missing key or any other
        // value opens ObsalioActivityPush. A non-numeric "at" throws from asInt.
        return if (pushAction != null && pushAction.has("at") && pushAction["at"].asInt == 3) {
            ObsalioActivityPushDoNothing.newIntent(context)
        } else {
            ObsalioActivityPush.newIntent(context)
        }
    }

    @JvmStatic
    fun getInteractiveIntent(interactiveAction: ObsalioInteractiveAction, context: Context) : Intent {
        val action = interactiveAction.action

        // Uses the same routing rule as getContentIntent, applied to the interactive action's
        // JSON: an "at" of 3 opens the do-nothing activity.
        return if (action != null && action.has("at") && action["at"].asInt == 3) {
            ObsalioActivityPushDoNothing.newIntent(context)
        } else {
            ObsalioActivityPush.newIntent(context)
        }
    }

    @JvmStatic
    fun isDarkModeActive(context : Context) : Boolean {
        // Below Android Q this always reports false. From Q onward only the night bits of uiMode
        // are compared.
        return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            false
        } else {
            val uiModeFlags = context.resources.configuration.uiMode
            (uiModeFlags and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
        }
    }

    @JvmStatic
    fun getTrackableScreenName(obj: Any): String {

        // The name is taken from the first source that gives a non-empty value:
        // getObsalioScreenName, then a public getScreenName() found by reflection, then a String
        // tag on the fragment's view, then the fully qualified class name. Exceptions in the first
        // two sources fall through to the next one.
        if (obj is ObsalioScreenTrackable) {
            try {
                val screenName = obj.getObsalioScreenName()

                if (!TextUtils.isEmpty(screenName)) {
                    return screenName
                }
            } catch (e: Throwable) {
                // Ignored
            }

        }

        try {
            val clazz: Class<*> = obj.javaClass
            val method = clazz.getMethod("getScreenName")
            val result = method.invoke(obj) as? String

            if (!TextUtils.isEmpty(result)) {
                return result!!
            }
        } catch (e: Throwable) {
            // Ignored
        }


        var view: View? = null

        // Both AndroidX and framework fragments are handled. A fragment whose view has not been
        // created yet, or has already been destroyed, has a null view and falls through to the
        // class name.
        if (obj is Fragment) {
            view = obj.view
        } else if (obj is android.app.Fragment) {
            view = obj.view
        }

        if (view != null) {
            val tag = view.tag
            if (tag is String && !TextUtils.isEmpty(tag)) {
                return tag
            }
        }

        // The last fallback is the fully qualified class name, for example
        // com.example.app.MainActivity.
        return obj.javaClass.name
    }

    @JvmStatic
    fun createPushObjectFromBundle(bundle: Bundle?): ObsalioPushObject? {

        // The bundle must be non-null. Its push-data entry holds the JSON that is parsed into
        // ObsalioPushObject.
        val pushJson = bundle!!.getString(PushManager.KEY_PUSH_DATA)

        val logger = NMSDKModule.logger

        // A parse failure, whether an Exception or an Error, is logged and turned into a null
        // result instead of being thrown.
        try {
            return GsonUtil.gson().fromJson(pushJson, ObsalioPushObject::class.java)
        } catch (e: Exception) {
            logger.e("Create ObsalioPushObject from Bundle failed.")
        } catch (e: Error) {
            logger.e("Create ObsalioPushObject from Bundle failed because of Android OS version.")
        }

        return null
    }
}
