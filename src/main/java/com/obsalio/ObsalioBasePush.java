package com.obsalio;

import androidx.annotation.Nullable;

import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * This the root and base object for all Obsalio Push Message types. {@link ObsalioPushObject}
 * inherits from this object and provides some unique values that describes the content of the
 * Push Message as a part of the Inbox structure.
 */
public class ObsalioBasePush {

    /**
     * A missing "is" key leaves this false, the primitive default.
     */
    @SerializedName("is")
    @Expose
    private boolean instantShow;

    @SerializedName("pid")
    @Expose
    private String pushId;

    @SerializedName("piid")
    @Expose
    private String pushInstanceId;

    @SerializedName("xid")
    @Expose
    private String externalId;

    @SerializedName("cat")
    @Expose
    private String category;

    /**
     * cta holds numeric category ids and cat holds a single name. Each is read from its own key,
     * so either can be null when that key is absent.
     */
    @SerializedName("cta")
    @Expose
    private List<Integer> categories;

    /**
     * getCustomJson returns this JsonObject itself, so changes a caller makes to it show up in
     * this push.
     */
    @SerializedName("prms")
    @Expose
    private JsonObject customJson;

    /**
     * This is a boxed Long, so a missing ets key stays null rather than 0. Callers must check for
     * null before unboxing.
     */
    @SerializedName("ets")
    @Expose
    private Long popupExpirationTime;

    @SerializedName("sts")
    @Expose
    private Long sendDate;

    public boolean isInstantShow() {

        return instantShow;
    }

    public String getPushId() {

        return pushId;
    }

    public String getPushInstanceId() {

        return pushInstanceId;
    }

    public String getExternalId() {

        return externalId;
    }

    /**
     * Category is a string that describes a group of push messages.
     *
     * @return Category of the push message.
     */
    public String getCategory() {

        return category;
    }

    /**
     * A Push Message can belong to multiple Categories. This can be stated as an integer array.
     * This method returns a list of Category Ids that were sent for this push message.
     *
     * @return A list of Category Ids.
     */
    public List<Integer> getCategories() {

        return categories;
    }

    /**
     * Return whole custom json data for extras. If you do not have set any custom data this method
     * will return {@code null}.
     *
     * @return Push message extras parameter.
     */
    public JsonObject getCustomJson() {

        return customJson;
    }

    /**
     * Package-private, so only com.obsalio code can replace the extras after parsing.
     */
    void setCustomJson(JsonObject customJson) {

        this.customJson = customJson;
    }

    /**
     * Expiration time of the message, can be {@code null}.
     *
     * @return Popup expiration time.
     */
    @Nullable
    public Long getPopupExpirationTime() {

        return popupExpirationTime;
    }

    /**
     * For {@link ObsalioPushObject#TYPE_PING Ping Type} notifications send date can be specified.
     *
     * @return Send date of ping notification
     */
    public Long getSendDate() {

        return sendDate;
    }

}
