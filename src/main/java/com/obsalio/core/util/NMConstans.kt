/*
 * Gathers the nm_-prefixed and _nm key strings in one object so every caller uses the same
 * spelling.
 */
package com.obsalio.core.util

object NMConstans {
    const val KEY_CAMPAIGN_ID = "nm_campid"
    const val KEY_CAMPAIGN_NAME = "nm_campname"
    const val KEY_FID = "nm_fid"
    const val KEY_SOURCE = "nm_source"
    const val KEY_MEDIUM = "nm_medium"
    const val KEY_DEEPLINK = "nm_deeplink"
    const val KEY_OBSALIO_PUSH = "_nm"
}
