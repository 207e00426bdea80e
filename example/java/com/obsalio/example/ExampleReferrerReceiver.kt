/*
 * Receives the install referrer parameters for the SDK's referrer action and prints their campaign
 * id; ExampleApplication registers it at runtime.
 */
package com.obsalio.example

import android.content.Context
import com.obsalio.ObsalioInstallReferrerReceiver
import com.obsalio.ObsalioReferrerParams

/**
 * The app's receiver of the install referrer the SDK read at the first session.
 */
class ExampleReferrerReceiver : ObsalioInstallReferrerReceiver() {

    override fun onReferrerParametersAvailable(context: Context, obsalioReferrerParams: ObsalioReferrerParams) {
        println("The app received the install referrer: campaign ${obsalioReferrerParams.campaignId}")
    }
}
