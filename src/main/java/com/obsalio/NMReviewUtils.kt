/*
 * Starts the provider's in-app review flow. It needs both a registered provider component and a
 * current activity from the state manager, and it returns after a log line when either one is
 * missing. The provider reports its problems through a listener, which forwards them to the SDK's
 * log event reporter with their tag and scope.
 */
package com.obsalio

import com.obsalio.core.NMSDKModule

/**
 * Asks the push provider (Google Play or Huawei) to show its in-app review flow over the
 * activity on screen.
 */
internal object NMReviewUtils {

    fun requestInAppReview() {
        val logger = NMSDKModule.logger
        val provider = Obsalio.nmProviderComponent
        if (provider == null) {
            // A missing provider is logged as an error, while a missing activity below only gets a
            // debug line.
            logger.e("Obsalio Provider component not found!! -requestInAppReview() was failed")
            return
        }

        // The review flow needs an activity to attach to; without one on screen nothing is shown.
        val activity = NMSDKModule.stateManager.currentActivity
        if (activity == null) {
            logger.d("In-app review could not be requested because there is no current activity.")
            return
        }

        // The provider's failures come back as log events and go out like the SDK's own.
        provider.requestInAppReview(activity, logger, object : NMLogEventReportListener {
            override fun onLogEvent(tag: String, message: String, scope: String) {
                NMSDKModule.logEventReporter.report(tag, message, scope)
            }
        })
    }
}
