/*
 * Wraps a platform Location as an event that carries only its timestamp and accuracy. A null
 * location gives an event whose two exposed fields are both null.
 */
package com.obsalio.location

import android.location.Location
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.obsalio.ObsalioEvent

class EventLocation(location: Location?) : ObsalioEvent() {

    companion object {
        private const val EVENT_CODE = "n:lu"
    }

    @Expose
    @SerializedName("fu")
    private val time: Long? = location?.time

    @Expose
    @SerializedName("fw")
    private val accuracy: Float? = location?.accuracy

    override fun eventCode(): String {
        return EVENT_CODE
    }

}
