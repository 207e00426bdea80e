/*
 * A push-tap handler that opens nothing. It stores the rebuilt push object only for the plain open
 * action, runs executePush on the IO dispatcher, and finishes right away.
 */
package com.obsalio

import android.app.Activity
import android.content.Context
import android.content.Intent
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

internal class ObsalioActivityPushDoNothing : Activity() {

    private val storage: Storage = NMSDKModule.storage
    private val gson: Gson = GsonUtil.gson()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val intent = intent
        if (intent != null && intent.extras != null) {
            // Other actions skip the storage write but still reach executePush below.
            if (intent.action == PushActions.ACTION_PUSH_OPEN) {
                storage.put("wpo", gson.toJson(ObsalioUtils.createPushObjectFromBundle(intent.extras)))
            }

            // The coroutine is not bound to this activity, so executePush keeps running after the
            // finish call below.
            CoroutineScope(Dispatchers.IO).launch {
                NMPushActionUtil.executePush(applicationContext, intent)
            }
        }
        // Called on every path, with or without extras, so nothing is left on screen.
        finish()
    }

    companion object {
        @JvmStatic
        fun newIntent(context: Context?): Intent {
            val intent = Intent(context, ObsalioActivityPushDoNothing::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            return intent
        }
    }
}
