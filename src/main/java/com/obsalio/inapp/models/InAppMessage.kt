/*
 * Gson model of an in-app message in which every field is exposed under a short JSON key. The id,
 * instance id, action and expiry come straight from constructor arguments. All display and styling
 * fields are copied once from the given ObsalioInAppMessageAction while the object is built, so
 * later reassignments on that action do not reach this object.
 */
package com.obsalio.inapp.models

import com.google.gson.JsonObject
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.obsalio.BaseModel
import com.obsalio.ObsalioInAppMessageAction

open class InAppMessage(
    inAppMessageAction: ObsalioInAppMessageAction,
    @field:SerializedName("id") @field:Expose open val id: String?,
    @field:SerializedName("iid") @field:Expose open val instanceId: String?,
    @field:SerializedName("act") @field:Expose open val action: JsonObject?,
    @field:SerializedName("ets") @field:Expose open val expirationTime: Long?
) : BaseModel() {

    /**
     * Meant to hold one of the STYLE_ constants below, though nothing here checks the value.
     */
    @SerializedName("tid")
    @Expose
    open val style: Int = inAppMessageAction.style

    @SerializedName("txt")
    @Expose
    open val text: String? = inAppMessageAction.text

    @SerializedName("tt")
    @Expose
    open val header: String? = inAppMessageAction.header

    @SerializedName("img")
    @Expose
    open val image: String? = inAppMessageAction.icon

    /**
     * Meant to hold DIRECTION_LEFT or DIRECTION_RIGHT. Any other int is stored unchanged.
     */
    @SerializedName("drc")
    @Expose
    open val direction: Int = inAppMessageAction.direction

    @SerializedName("ttl")
    @Expose
    open val timeToLive: Long? = inAppMessageAction.timeToLive

    /**
     * The fields from here to animationStyle have no initializer and are assigned in the init
     * block below. That block runs after all the property initializers above, so every val is set
     * before construction ends.
     */
    @SerializedName("fsz")
    @Expose
    val fontSize: String?

    @SerializedName("fcl")
    @Expose
    val fontColor: String?

    @SerializedName("ffm")
    @Expose
    val fontFamily: String?

    @SerializedName("tsz")
    @Expose
    val templateSize: String?

    @SerializedName("brd")
    @Expose
    val borderRadius: String?

    @SerializedName("pdt")
    @Expose
    val paddingTop: String?

    @SerializedName("pdb")
    @Expose
    val paddingBottom: String?

    @SerializedName("pdl")
    @Expose
    val paddingLeft: String?

    @SerializedName("pdr")
    @Expose
    val paddingRight: String?

    @SerializedName("omc")
    @Expose
    val overrideMobileConfig: Boolean

    @SerializedName("bcl")
    @Expose
    val backgroundColor: String?

    @SerializedName("anim")
    @Expose
    val animationStyle: String?

    init {
        fontSize = inAppMessageAction.fontSize
        fontColor = inAppMessageAction.fontColor
        fontFamily = inAppMessageAction.fontFamily
        templateSize = inAppMessageAction.templateSize
        borderRadius = inAppMessageAction.borderRadius
        paddingTop = inAppMessageAction.paddingTop
        paddingBottom = inAppMessageAction.paddingBottom
        paddingLeft = inAppMessageAction.paddingLeft
        paddingRight = inAppMessageAction.paddingRight
        // Non-null Boolean, unlike the nullable String fields around it, so the action must always
        // supply a value.
        overrideMobileConfig = inAppMessageAction.overrideMobileConfig
        backgroundColor = inAppMessageAction.backgroundColor
        animationStyle = inAppMessageAction.animationStyle
    }

    /**
     * SOURCE retention removes these markers after compilation, so they carry no meaning at
     * runtime or to Gson.
     */
    @Retention(AnnotationRetention.SOURCE)
    annotation class InAppMessageStyle

    @Retention(AnnotationRetention.SOURCE)
    annotation class InAppMessageDirection

    /**
     * Style values run from 0 to 2 and direction values from 0 to 1, matching the two marker
     * annotations above.
     */
    companion object {
        const val STYLE_NO_IMAGE: Int = 0
        const val STYLE_IMAGE_AND_TEXT: Int = 1
        const val STYLE_FULL_IMAGE: Int = 2
        const val DIRECTION_LEFT: Int = 0
        const val DIRECTION_RIGHT: Int = 1
    }
}
