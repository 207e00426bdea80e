/*
 * Groups string constants for feature areas, each equal to a lower-camel-case form of its own
 * name.
 */
package com.obsalio

object NMTAGS {
    /**
     * Geofencing has separate values for the GMS and HMS variants.
     */
    const val GeofenceGMS: String = "geofenceGMS"
    const val GeofenceHMS: String = "geofenceHMS"

    const val Template: String = "template"

    const val Deeplink: String = "deeplink"

    const val Token: String = "token"
    const val Tester: String = "tester"

    const val Notification: String = "notification"

    const val InstallReferrer: String = "installReferrer"

    const val InAppReview: String = "inAppReview"

    const val WebWidget: String = "webWidget"
}
