/*
 * The return type is non-null, so an implementer that has no name returns an empty string.
 */
package com.obsalio

/**
 * Implemented by an activity or fragment to give the name screen tracking reports for it instead
 * of its class name. An empty name falls back to the other sources.
 */
interface ObsalioScreenTrackable {
    fun getObsalioScreenName(): String
}
