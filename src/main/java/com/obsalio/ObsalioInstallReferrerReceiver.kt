/*
 * Base receiver that turns install referrer broadcasts into a callback for subclasses. onReceive
 * accepts only intents with the receiver's action and a "referrer" extra, and only while
 * NMMainModule has a context. onReceived then reads ObsalioReferrerParams from that extra and
 * passes it to onReferrerParametersAvailable.
 */
package com.obsalio

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.obsalio.core.NMSDKModule

abstract class ObsalioInstallReferrerReceiver : BroadcastReceiver() {
    private fun onReceived(bundle: Bundle, context: Context?) {
        // A missing or non-parcelable extra gives null, and the broadcast is then dropped without
        // logging, as it is when the context is null.
        val params = bundle.getParcelable<ObsalioReferrerParams>("referrer")
        if (params != null && context != null) {
            onReferrerParametersAvailable(context, params)
        }
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        if (intent != null) {
            val action = intent.action
            val bundle = intent.extras
            // Missing extras are logged as an error even for intents with another action.
            if (bundle == null) {
                NMSDKModule.logger.e("Bundle was null!! - installreferrer!!")
                return
            }
            if (ACTION_INSTALL_REFERRER_ACTION == action
                && bundle.containsKey("referrer")
            ) {
                if (NMMainModule.hasContext()) {
                    onReceived(bundle, context)
                }
            }
        }
    }

    /**
     * Called synchronously within onReceive, only with a non-null context and non-null parameters.
     */
    abstract fun onReferrerParametersAvailable(
        context: Context,
        obsalioReferrerParams: ObsalioReferrerParams
    )

    companion object {
        const val ACTION_INSTALL_REFERRER_ACTION: String =
            "com.obsalio.installreferrer.RECEIVE"
    }
}
