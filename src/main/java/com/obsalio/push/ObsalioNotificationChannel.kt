/*
 * Holds the settings of one notification channel as a Gson-exposed model, with each field
 * serialized under its short name. The id, name and sound may be null, while the four flags are
 * required booleans. Only isShowBadge is a var, and its setter is private, so outside code can
 * read every field but change none.
 */
package com.obsalio.push

import androidx.annotation.VisibleForTesting
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.obsalio.BaseModel

class ObsalioNotificationChannel @VisibleForTesting constructor(
    channelId: String?,
    channelName: String?,
    sound: String?,
    isHighPriority: Boolean,
    isSoundVibration: Boolean,
    isEnableLights: Boolean,
    isShowBadge: Boolean
) : BaseModel() {

    @Expose
    @SerializedName("chid")
    val channelId: String? = channelId

    @Expose
    @SerializedName("chn")
    val channelName: String? = channelName

    @Expose
    @SerializedName("sound")
    val sound: String? = sound

    @Expose
    @SerializedName("hp")
    val isHighPriority: Boolean = isHighPriority

    @Expose
    @SerializedName("sv")
    val isSoundVibration: Boolean = isSoundVibration

    @Expose
    @SerializedName("el")
    val isEnableLights: Boolean = isEnableLights

    @Expose
    @SerializedName("sb")
    var isShowBadge: Boolean = isShowBadge
        private set

}
