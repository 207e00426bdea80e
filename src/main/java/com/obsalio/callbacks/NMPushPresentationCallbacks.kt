/*
 * A fun interface, so a lambda returning the Boolean serves.
 */
package com.obsalio.callbacks

import com.obsalio.ObsalioBasePush

/**
 * Lets the app present a web view push itself: returning true means the app handled it.
 */
fun interface NMPushPresentationCallbacks {
    fun presentWebView(push: ObsalioBasePush): Boolean
}
