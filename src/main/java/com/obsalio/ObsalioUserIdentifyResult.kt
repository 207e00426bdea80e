/*
 * Carries the segments of an identify result, empty when none are given.
 */
package com.obsalio

class ObsalioUserIdentifyResult(val segments: List<ObsalioSegment> = emptyList())
