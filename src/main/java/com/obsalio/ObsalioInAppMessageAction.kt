/*
 * Describes one in-app message action that Gson decodes from JSON, mapping short keys onto text,
 * styling, padding, timing and animation fields; private setters leave deserialization as the only
 * writer, and absent keys keep the defaults.
 */
package com.obsalio

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class ObsalioInAppMessageAction:BaseModel() {
    @SerializedName("tid")
    @Expose
    var style = 0
        private set

    @SerializedName("txt")
    @Expose
    var text: String? = null
        private set

    @SerializedName("tt")
    @Expose
    var header: String? = null
        private set

    @SerializedName("img")
    @Expose
    var icon: String? = null
        private set

    @SerializedName("drc")
    @Expose
    var direction = 0
        private set

    @SerializedName("ttl")
    @Expose
    var timeToLive = 0L
        private set

    @SerializedName("fsz")
    @Expose
    var fontSize: String? = null
        private set

    @SerializedName("fcl")
    @Expose
    var fontColor: String? = null
        private set

    @SerializedName("ffm")
    @Expose
    var fontFamily: String? = null
        private set

    @SerializedName("tsz")
    @Expose
    var templateSize: String? = null
        private set

    @SerializedName("brd")
    @Expose
    var borderRadius: String? = null
        private set

    @SerializedName("pdt")
    @Expose
    var paddingTop: String? = null
        private set

    @SerializedName("pdb")
    @Expose
    var paddingBottom: String? = null
        private set

    @SerializedName("pdl")
    @Expose
    var paddingLeft: String? = null
        private set

    @SerializedName("pdr")
    @Expose
    var paddingRight: String? = null
        private set

    @SerializedName("omc")
    @Expose
    var overrideMobileConfig = false
        private set

    @SerializedName("bcl")
    @Expose
    var backgroundColor: String? = null
        private set

    @SerializedName("anim")
    @Expose
    var animationStyle: String? = null
        private set
}
