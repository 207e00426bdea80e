/*
 * An event whose code and attribute map both come from the caller; Gson writes them under "code"
 * and "attr", with the map going through PolymorphicMapAdapterFactory.
 */
package com.obsalio.events

import com.google.gson.annotations.Expose
import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import com.obsalio.ObsalioEvent
import com.obsalio.PolymorphicMapAdapterFactory

public class ObsalioEventGeneric(
    @SerializedName("code") @Expose private val code: String,
    @SerializedName("attr") @Expose @JsonAdapter(PolymorphicMapAdapterFactory::class) private val attributes: Map<String, Any>
) : ObsalioEvent() {

    override fun eventCode(): String {
        return code
    }
}
