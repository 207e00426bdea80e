/*
 * Every hook receives the Context and the push's Bundle, while the parsed push object is nullable,
 * so an implementation must not assume it is present.
 */
package com.obsalio.callbacks

import android.content.Context
import android.os.Bundle
import com.obsalio.ObsalioCarouselObject
import com.obsalio.ObsalioPushObject

/**
 * The app's hooks for push events; ObsalioPushBroadcast and PushManager call them. Each has an
 * empty default, so an app overrides only what it needs.
 */
interface NMPushActionCallbacks {
    /**
     * Given the sender id and the token of a push registration; either may be null.
     */
    fun onPushRegister(context: Context, senderId: String?, token: String?) {}
    fun onPushReceive(context: Context, bundle: Bundle, pushObject: ObsalioPushObject?) {}
    fun onPushDismiss(context: Context, bundle: Bundle, pushObject: ObsalioPushObject?) {}
    fun onPushOpen(context: Context, bundle: Bundle, pushObject: ObsalioPushObject?) {}
    fun onPushButtonClicked(context: Context, bundle: Bundle, pushObject: ObsalioPushObject?) {}
    /**
     * Also gets the tapped item's position and the carousel object at it, which may be null.
     */
    fun onCarouselObjectSelected(context: Context, bundle: Bundle, pushObject: ObsalioPushObject?,
                                 itemPosition: Int, carouselObject: ObsalioCarouselObject?) {}
}
