/*
 * Holds one in-app message for display. The constructor copies display and styling settings from
 * an ObsalioInAppMessageAction, and the caller supplies the request id, instance id, action event
 * data and expiration time. Every field is final and read through a plain getter, and Gson maps
 * each field to a short JSON key. As a BaseModel it passes through GsonUtil's BaseModel adapter,
 * which runs its before-write and after-read hooks.
 */
package com.obsalio;

import androidx.annotation.IntDef;

import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

class InAppMessage extends BaseModel {

    /**
     * Allowed values for style, serialized under "tid" and grouped by the InAppMessageStyle
     * annotation below.
     */
    static final int STYLE_NO_IMAGE = 0;
    static final int STYLE_IMAGE_AND_TEXT = 1;
    static final int STYLE_FULL_IMAGE = 2;

    /**
     * Allowed values for direction, serialized under "drc" and grouped by InAppMessageDirection.
     */
    static final int DIRECTION_LEFT = 0;
    static final int DIRECTION_RIGHT = 1;
    @Expose
    @SerializedName("id")
    private final String id;
    @Expose
    @SerializedName("iid")
    private final String instanceId;
    @Expose
    @SerializedName("tid")
    private final int style;
    @Expose
    @SerializedName("txt")
    private final String text;
    @Expose
    @SerializedName("tt")
    private final String header;
    @Expose
    @SerializedName("img")
    private final String image;
    @Expose
    @SerializedName("drc")
    private final int direction;
    /**
     * Kept as a raw JsonObject, so its contents pass through without a fixed Java type.
     */
    @Expose
    @SerializedName("act")
    private final JsonObject action;
    /**
     * Boxed Long, so unlike the primitive int and boolean fields it can be null as well as 0.
     */
    @Expose
    @SerializedName("ets")
    private final Long expirationTime;
    @Expose
    @SerializedName("ttl")
    private final Long timeToLive;
    /**
     * Font, size, padding and color settings are strings copied unchanged from the action; nothing
     * here parses them or checks their units.
     */
    @Expose
    @SerializedName("fsz")
    private final String fontSize;
    @Expose
    @SerializedName("fcl")
    private final String fontColor;
    @Expose
    @SerializedName("ffm")
    private final String fontFamily;
    @Expose
    @SerializedName("tsz")
    private final String templateSize;
    @Expose
    @SerializedName("brd")
    private final String borderRadius;
    @Expose
    @SerializedName("pdt")
    private final String paddingTop;
    @Expose
    @SerializedName("pdb")
    private final String paddingBottom;
    @Expose
    @SerializedName("pdl")
    private final String paddingLeft;
    @Expose
    @SerializedName("pdr")
    private final String paddingRight;
    @Expose
    @SerializedName("omc")
    private final boolean overrideMobileConfig;
    @Expose
    @SerializedName("bcl")
    private final String backgroundColor;
    @Expose
    @SerializedName("anim")
    private final String animationStyle;

    /**
     * Style, text and layout values come from the action, while identifiers, action data and
     * expiration time are given separately; nothing is validated or defaulted.
     */
    InAppMessage(ObsalioInAppMessageAction inAppMessageAction, String requestId, String instanceId, JsonObject actionEventData, Long expirationTime) {
        this.style = inAppMessageAction.getStyle();
        this.header = inAppMessageAction.getHeader();
        this.text = inAppMessageAction.getText();
        this.image = inAppMessageAction.getIcon();
        this.direction = inAppMessageAction.getDirection();
        this.timeToLive = inAppMessageAction.getTimeToLive();

        this.id = requestId;
        this.instanceId = instanceId;
        this.action = actionEventData;
        this.expirationTime = expirationTime;

        this.fontSize = inAppMessageAction.getFontSize();
        this.fontColor = inAppMessageAction.getFontColor();
        this.fontFamily = inAppMessageAction.getFontFamily();
        this.templateSize = inAppMessageAction.getTemplateSize();
        this.borderRadius = inAppMessageAction.getBorderRadius();
        this.paddingTop = inAppMessageAction.getPaddingTop();
        this.paddingBottom = inAppMessageAction.getPaddingBottom();
        this.paddingLeft = inAppMessageAction.getPaddingLeft();
        this.paddingRight = inAppMessageAction.getPaddingRight();
        this.overrideMobileConfig = inAppMessageAction.getOverrideMobileConfig();
        this.backgroundColor = inAppMessageAction.getBackgroundColor();
        this.animationStyle = inAppMessageAction.getAnimationStyle();
    }

    int getStyle() {
        return style;
    }

    String getId() {
        return id;
    }

    String getInstanceId() {
        return instanceId;
    }

    String getText() {
        return text;
    }

    String getHeader() {
        return header;
    }

    String getImage() {
        return image;
    }

    int getDirection() {
        return direction;
    }

    JsonObject getAction() {
        return action;
    }

    Long getExpirationTime() {
        return expirationTime;
    }

    Long getTimeToLive() {
        return timeToLive;
    }

    String getFontSize() {
        return fontSize;
    }

    String getFontColor() {
        return fontColor;
    }

    String getFontFamily() {
        return fontFamily;
    }

    String getTemplateSize() {
        return templateSize;
    }

    String getBorderRadius() {
        return borderRadius;
    }

    String getPaddingTop() {
        return paddingTop;
    }

    String getPaddingBottom() {
        return paddingBottom;
    }

    String getPaddingLeft() {
        return paddingLeft;
    }

    String getPaddingRight() {
        return paddingRight;
    }

    boolean getOverrideMobileConfig() {
        return overrideMobileConfig;
    }

    String getBackgroundColor() {
        return backgroundColor;
    }

    String getAnimationStyle() {
        return animationStyle;
    }

    /**
     * Source-retention IntDef annotations let lint check int arguments and results against the
     * constants above; they do not remain in the compiled class.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({InAppMessage.DIRECTION_LEFT, InAppMessage.DIRECTION_RIGHT})
    public @interface InAppMessageDirection {
    }

    @Retention(RetentionPolicy.SOURCE)
    @IntDef({InAppMessage.STYLE_NO_IMAGE, InAppMessage.STYLE_IMAGE_AND_TEXT, InAppMessage.STYLE_FULL_IMAGE})
    public @interface InAppMessageStyle {
    }
}
