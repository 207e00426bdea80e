/*
 * Plain data model that Gson fills from or writes to JSON under short serialized keys. Id and
 * value can be set only inside the class, while the installed flag stays publicly writable.
 */
package com.obsalio.analytics

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.obsalio.BaseModel

class AppTracked : BaseModel() {
    @SerializedName("i")
    @Expose
    var id: String? = null
        /**
         * Private setter: outside this class only Gson's reflective deserialization populates the
         * field.
         */
        private set

    @SerializedName("v")
    @Expose
    var value: String? = null
        private set

    @SerializedName("s")
    @Expose
    var isInstalled: Boolean? = null
}
