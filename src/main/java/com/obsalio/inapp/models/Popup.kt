/*
 * Gson model of a popup that stores an optional push, the action JSON and a web-widget flag. The
 * id, instance id, expiry and instant-show values are read through that push each time they are
 * accessed.
 */
package com.obsalio.inapp.models

import com.google.gson.JsonObject
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.obsalio.BaseModel
import com.obsalio.ObsalioBasePush

class Popup(
    @field:SerializedName("push_payload") @field:Expose val push: ObsalioBasePush?,
    @field:SerializedName("action") @field:Expose val action: JsonObject,
    @field:SerializedName("ww") @field:Expose val isWebWidget: Boolean
) : BaseModel() {

    /**
     * Builds a popup without a push, so id, instanceId and expirationTime are null and
     * isInstantShow is false.
     */
    constructor(action: JsonObject, isWebWidget: Boolean) : this(null, action, isWebWidget)

    val id: String?
        get() = push?.pushId

    val instanceId: String?
        get() = push?.pushInstanceId

    val expirationTime: Long?
        get() = push?.popupExpirationTime

    val isInstantShow: Boolean
        get() = push?.isInstantShow ?: false
}
