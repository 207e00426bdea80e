/*
 * Short string keys naming the remote config version and its data.
 */
package com.obsalio

internal const val KEY_REMOTE_CONFIG_VERSION = "krcv"
internal const val KEY_REMOTE_CONFIG_DATA = "krcd"
