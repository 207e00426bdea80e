/*
 * Example screen: each time onCreate runs it sends two SDK events, a login for a fixed user id and
 * a generic event carrying a screen name and a visit count.
 */
package com.obsalio.example

import android.app.Activity
import android.os.Bundle
import com.obsalio.Obsalio
import com.obsalio.events.ObsalioEventLogin
import com.obsalio.events.ObsalioEventGeneric

/**
 * The app's screen: it sends two events when it opens.
 */
class ExampleActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both sends need Obsalio.init to have run in the Application first; otherwise each event
        // is only logged and dropped.
        Obsalio.sendEvent(ObsalioEventLogin("example-user"))
        Obsalio.sendEvent(ObsalioEventGeneric("example:open", mapOf("screen" to "main", "visits" to 1)))
    }
}
