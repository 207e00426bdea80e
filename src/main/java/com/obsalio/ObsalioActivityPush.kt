/*
 * Handles taps on push notifications. With extras, it rebuilds the push object from the bundle and
 * stores it under keys that depend on the action: plain open, carousel open or interactive button.
 * It then runs NMPushActionUtil.executePush on the IO dispatcher. Without extras, it opens the
 * launcher activity when this is the task root and invokes the push action callback. When finish
 * is called depends on the device check.
 */
package com.obsalio

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle

import com.google.gson.Gson
import com.obsalio.ObsalioPushBroadcast.PushActions
import com.obsalio.core.NMSDKModule
import com.obsalio.core.serialization.GsonUtil
import com.obsalio.core.storage.Storage
import com.obsalio.core.util.ObsalioUtils

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class ObsalioActivityPush : Activity() {

    private val storage: Storage = NMSDKModule.storage
    private val gson: Gson = GsonUtil.gson()

    private fun isXiaomiBelowAndroid12(): Boolean {
        // The manufacturer match is a case-insensitive substring test, and S is API 31.
        val isXiaomi = Build.MANUFACTURER.contains("Xiaomi", true)
        val isBelowAndroid12 = Build.VERSION.SDK_INT < Build.VERSION_CODES.S
        return isXiaomi && isBelowAndroid12
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val isXiaomiBelowAndroid12 = isXiaomiBelowAndroid12()
        val intent = intent

        if (intent != null && intent.extras != null) {
            val pushObject = ObsalioUtils.createPushObjectFromBundle(intent.extras)
            when (intent.action) {
                PushActions.ACTION_PUSH_OPEN -> {
                    // A plain open clears the carousel and button indexes, so values from an
                    // earlier push are not read with this one.
                    storage.put("wpo", gson.toJson(pushObject))
                    storage.put("wcoi", null)
                    storage.put("wiai", null)
                }
                PushActions.ACTION_CAROUSEL_PUSH_OPEN -> {
                    // Bundle.getInt returns 0 when the key is absent, so a missing index reads as
                    // the first slide.
                    val carouselOpenIndex =
                        intent.extras?.getInt(NMCarouselManager.KEY_CAROUSEL_PUSH_START_INDEX)

                    storage.put("wpo", gson.toJson(pushObject))
                    storage.put("wcoi", carouselOpenIndex)
                }
                PushActions.ACTION_PUSH_BUTTON_CLICKED -> {
                    val interactiveActionIndex =
                        intent.extras?.getInt(PushManager.KEY_CLICKED_BUTTON_INDEX)
                    // The clicked index selects an entry in the push's interactive action list;
                    // with no list, the result is null.
                    val interactiveAction =
                        interactiveActionIndex?.let { pushObject?.interactiveActions?.get(it) }

                    // Storage is written only when an action was found. The !! holds because a
                    // non-null action implies pushObject was non-null.
                    interactiveAction?.let {
                        pushObject!!.customJson = interactiveAction.customJson
                        pushObject.actionId = interactiveAction.id

                        storage.put("wpo", gson.toJson(pushObject))
                        storage.put("wiai", interactiveActionIndex)
                    }
                }
            }

            // The storage writes above finish before this launch, so executePush runs after them.
            // The scope is not tied to the activity, and applicationContext is used, so the work
            // can outlive the activity.
            CoroutineScope(Dispatchers.IO).launch {
                NMPushActionUtil.executePush(applicationContext, intent)
                if (isXiaomiBelowAndroid12) {
                    finish()
                }
            }
        } else {
            // The launcher is started only when no other activity of this task sits below this
            // one.
            val launcherIntent = if (isTaskRoot) ObsalioUtils.getLauncherIntent(this) else null
            launcherIntent?.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
            launcherIntent?.let { startActivity(it) }

            NMSDKModule.pushManager.callPushActionCallbackByPushType()
            if (isXiaomiBelowAndroid12) {
                finish()
            }
        }

        // On other devices the activity finishes here, while executePush may still be running in
        // the background.
        if (!isXiaomiBelowAndroid12) {
            finish()
        }
    }

    companion object {
        @JvmStatic
        fun newIntent(context: Context?): Intent {
            val intent = Intent(context, ObsalioActivityPush::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            return intent
        }
    }
}
