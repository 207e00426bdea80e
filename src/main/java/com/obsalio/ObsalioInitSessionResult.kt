package com.obsalio

/**
 * Result of session initialization holding the segments the device is in.
 */
class ObsalioInitSessionResult @JvmOverloads constructor(
    val segments: List<ObsalioSegment> = emptyList()
)
