/*
 * Every hook has an empty body, so an implementation overrides only what it uses. Both the context
 * and the message are nullable and must be checked before use.
 */
package com.obsalio.callbacks

import android.content.Context
import com.obsalio.ObsalioInAppMessage

/**
 * The app's hooks for in-app banner messages; ObsalioInAppMessageBroadcast calls them.
 */
interface NMInAppMessageActionCallbacks {
    fun onInAppMessageShown(context: Context?, inAppMessage: ObsalioInAppMessage?) {}
    fun onInAppMessageOpen(context: Context?, inAppMessage: ObsalioInAppMessage?) {}
    fun onInAppMessageDismissed(context: Context?, inAppMessage: ObsalioInAppMessage?) {}
}
