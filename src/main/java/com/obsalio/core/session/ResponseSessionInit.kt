package com.obsalio.core.session

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.obsalio.ObsalioSegment

class ResponseSessionInit : ResponseAppConfig() {

    /**
     * The id of the session the backend opened; every later request carries it in "ids".
     */
    @SerializedName("sid")
    @Expose
    var sessionId: String? = null
        private set

    /**
     * Stays empty when the payload omits the key.
     */
    @SerializedName("segments")
    @Expose
    val segments: List<ObsalioSegment> = emptyList()

    /**
     * Null means the server sent no value.
     */
    @SerializedName("scc")
    @Expose
    var shouldCheckClipboard: Boolean? = null
        private set
}
