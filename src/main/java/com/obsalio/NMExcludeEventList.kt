/*
 * Holds one shared, mutable list of request paths and short codes, including "/remote-config/get",
 * the path RequestRemoteConfig posts to.
 */
package com.obsalio

internal object NMExcludeEventList {

    /**
     * Because this is a var, the whole list can be replaced. ArrayList copies the listOf entries,
     * so they can also be changed in place.
     */
    var excludeEventCacheList = ArrayList(
        listOf(
            "/session/init",
            "/config/get",
            "/remote-config/get",
            "n:tia",
            "/push/register",
            "/inbox/fetch",
            "/device/updateTrackInfo",
            "/device/update",
            "/device/remove",
            "/push/enable",
            "/push/disable",
            "/user/update",
            "/user/identify",
            "/push/test",
            "n:oa",
            "n:blp",
            "n:gu"
        )
    )
}
