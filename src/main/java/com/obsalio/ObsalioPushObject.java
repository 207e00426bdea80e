package com.obsalio;

import android.net.Uri;

import androidx.annotation.IntDef;
import androidx.annotation.Nullable;

import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.obsalio.push.action.ObsalioActionDeepLink;
import com.obsalio.push.action.ObsalioActionWebView;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;

/**
 * This class holds all of your push information
 */
public final class ObsalioPushObject extends ObsalioBasePush {

    /**
     * @see #getInboxStatus()
     */
    public static final int STATUS_READ = 1;
    public static final int STATUS_UNREAD = 2;
    public static final int STATUS_DELETED = 4;
    /**
     * Statuses are single bits (1, 2, 4), so they combine with |, and STATUS_ALL is 1|2|4 = 7.
     * When a value may hold several bits, test it with (status & STATUS_UNREAD) != 0 rather than
     * ==.
     */
    public static final int STATUS_ALL = (STATUS_READ | STATUS_UNREAD | STATUS_DELETED);
    /**
     * Type ids are not contiguous: 4, 5 and 9 are unused. A range check such as type <=
     * TYPE_WEB_WIDGET_POPUP therefore also admits undefined values.
     */
    static final int TYPE_UNDEFINED = 0;

    /**
     * Means the {@link ObsalioPushObject} that has a {@link #getPushStyle()} property.
     *
     * @see #getPushType()
     */
    static final int TYPE_STANDARD = 1;

    /**
     * Means the {@link ObsalioPushObject} that has a {@link #getInteractiveActions()} list.
     *
     * @see #getPushType()
     */
    static final int TYPE_INTERACTIVE = 2;

    /**
     * Means that the {@link ObsalioPushObject} is not a standard push but it has popup properties.
     *
     * @see #getPushType()
     */
    static final int TYPE_POPUP = 3;
    static final int TYPE_SILENT = 6;
    /**
     * Ping Push Type
     *
     * @see #getPushType()
     */
    static final int TYPE_PING = 7;
    /**
     * Config Push Type
     *
     * @see #getPushType()
     */
    static final int TYPE_CONFIG = 8;
    static final int TYPE_IN_APP_MESSAGE = 10;
    /**
     * POPUP USAGE for the popup ID's have been opened before.
     */
    static final int TYPE_RECALL = 11;
    /**
     * is used for the rate us plugin.
     */
    static final int TYPE_RATE = 12;
    /**
     * is used for the force update plugin.
     */
    static final int TYPE_FORCE_UPDATE = 13;
    /**
     * is used for the web widget.
     */
    static final int TYPE_WEB_WIDGET_POPUP = 14;
    /**
     * Values of the snt key. A payload without snt keeps SILENT_TYPE_UNDEFINED from the
     * constructor.
     */
    public static final int SILENT_TYPE_UNDEFINED = 0;
    public static final int SILENT_TYPE_DEFAULT = 1;
    public static final int SILENT_TYPE_DATA = 2;
    /**
     * An inbox status of 0 is what the constructor leaves when the payload has no st key.
     */
    private static final int STATUS_UNDEFINED = 0;
    /**
     * Gson fills final fields through reflection. The constructor only supplies the values used
     * when a key is missing.
     */
    @SerializedName("pt")
    @Expose
    private final int pushType;
    @SerializedName("dr")
    @Expose
    private final boolean deliveryRequested;
    @SerializedName("dsm")
    @Expose
    private final boolean showOnce;
    @SerializedName("act")
    @Expose
    private JsonObject pushAction;
    @SerializedName("ps")
    @Expose
    private ObsalioPushStyle pushStyle;
    @SerializedName("ia")
    @Expose
    private List<ObsalioInteractiveAction> interactiveActions;
    @SerializedName("iam")
    @Expose
    private ObsalioInAppMessageAction inAppMessageAction;
    /**
     * Stays 0 when the payload has no cfgV key.
     */
    @SerializedName("cfgV")
    @Expose
    private int appConfigVersion;
    @SerializedName("st")
    @Expose
    private int inboxStatus;
    /**
     * Null when the payload carries no thread-id key.
     */
    @SerializedName("thread-id")
    @Expose
    private String groupPushId;
    @SerializedName("snt")
    @Expose
    private final int silentPushType;
    @SerializedName("sdt")
    @Expose
    private String customDataString;
    private String actionId;

    /**
     * Gson uses a no-arg constructor when one exists. A payload lacking pt, dr, dsm, st or snt
     * therefore keeps the defaults set here.
     */
    ObsalioPushObject() {

        pushType = TYPE_UNDEFINED;
        deliveryRequested = false;
        inboxStatus = STATUS_UNDEFINED;
        showOnce = false;
        silentPushType = SILENT_TYPE_UNDEFINED;
    }

    /**
     * To filter the {@link ObsalioPushObject}s belong to which category (whether is it a standard push,
     * interactive push and so on.) you can use this property.
     *
     * @return The type of the push. Inner value;
     * {@link #TYPE_UNDEFINED}{@link #TYPE_STANDARD}{@link #TYPE_INTERACTIVE}{@link #TYPE_POPUP}
     */
    public @PushType
    int getPushType() {

        return pushType;
    }

    /**
     * Returns the {@code thread-id} of the push message.
     *
     * @return the {@code thread-id} of the push message.
     */
    @Nullable
    public String getGroupPushId() {

        return groupPushId;
    }

    /**
     * Whether a delivery report is requested for this {@link ObsalioPushObject}.
     *
     * @return {@code true} if delivery is requested or {@code false} if not.
     */
    public boolean isDeliveryRequested() {
        return deliveryRequested;
    }

    /**
     * If the push action is a button or full area item, you can use this to determine what is the
     * action and do what you want.
     *
     * @return {@link JsonObject} if a push action exists or {@code null} if not.
     */
    public JsonObject getPushAction() {

        return pushAction;
    }

    /**
     * If the notification is a {@link #TYPE_STANDARD} message, in some situations you may want to
     * show the content inside the Push Message. This property give you direct access to the style
     * parameters of the push.
     *
     * @return {@link ObsalioPushStyle} object if pushType is {@link #TYPE_STANDARD} or {@code null}
     * if not.
     */
    public ObsalioPushStyle getPushStyle() {

        return pushStyle;
    }

    /**
     * If the notification is a {@link #TYPE_INTERACTIVE} message then a button list must be shown
     * inside the notification. To access the button list and behaviour of each one, you can use this
     * property.
     *
     * @return {@link List} of {@link ObsalioInteractiveAction} list if the pushType is
     * {@link #TYPE_INTERACTIVE} or {@code null} if not.
     */
    public List<ObsalioInteractiveAction> getInteractiveActions() {

        return interactiveActions;
    }

    public int getAppConfigVersion() {

        return appConfigVersion;
    }

    /**
     * Obsalio provides an Inbox structure to store all of your Push Messages for further use. Each
     * message is assigned a status through its lifecycle. You can check the status of the Push
     * Message using this property. {@code 0x0} is the value for undefined push.
     * <p>
     * You may get the status value as;
     * <ul>
     *   <li>{@link #STATUS_READ}</li>
     *   <li>{@link #STATUS_UNREAD}</li>
     *   <li>{@link #STATUS_DELETED}</li>
     *   <li>{@link #STATUS_ALL}</li>
     * </ul>
     *
     * @return An int value as the status which can be validated by {@code IF} statements.
     */
    @InboxStatus
    public int getInboxStatus() {

        return inboxStatus;
    }

    /**
     * Package-private. Because InboxStatus is a flag set, the value may combine several STATUS_
     * bits.
     */
    void setInboxStatus(@InboxStatus int inboxStatus) {

        this.inboxStatus = inboxStatus;
    }

    /**
     * Check the {@code dsm} key in the incoming data.
     *
     * @return {@code true} if it is processed as show once. {@code false} if not.
     */
    boolean isShowOnce() {

        return showOnce;
    }

    /**
     * Returns the action identifier provided from the system of current device platform.
     *
     * @return Action id that comes from system.
     */
    public String getActionId() {

        return actionId;
    }

    void setActionId(String actionId) {

        this.actionId = actionId;
    }

    public ObsalioInAppMessageAction getInAppMessageAction() {

        return inAppMessageAction;
    }

    public @SilentPushType
    int getSilentPushType() {

        return silentPushType;
    }

    @Nullable
    public String getCustomDataString() {

        return customDataString;
    }

    /**
     * Search for a deep link if exists on current push.
     *
     * @return An {@link Uri} reference that keeps the deep link (can be invalid) or {@code null} if not exists
     */
    @Nullable
    public Uri getDeepLink() {

        // With no action there is nothing to search, and ObsalioActionDeepLink is never built from
        // null.
        if (pushAction == null) {
            return null;
        }

        final ObsalioActionDeepLink actionDeepLink = new ObsalioActionDeepLink(pushAction);

        return actionDeepLink.getDeepLink();
    }

    /**
     * Extract the web page url from push message.
     *
     * @return Web page url string or {@code null} if not exists
     */
    @Nullable
    public String getWebPageUrl() {

        return new ObsalioActionWebView(pushAction).getWebViewUrl();
    }

    /**
     * SOURCE retention means lint checks these values and nothing is checked at runtime. Only the
     * first four TYPE_ constants are listed.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({
            TYPE_UNDEFINED,
            TYPE_STANDARD,
            TYPE_INTERACTIVE,
            TYPE_POPUP
    })
    public @interface PushType {}

    /**
     * flag = true lets lint accept combinations such as STATUS_READ | STATUS_UNREAD.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef(flag = true, value = {
            STATUS_READ,
            STATUS_UNREAD,
            STATUS_DELETED})
    public @interface InboxStatus {}

    /**
     * Silent push types:
     * <ul>
     *   <li>{@link #SILENT_TYPE_UNDEFINED}</li>
     *   <li>{@link #SILENT_TYPE_DEFAULT}</li>
     *   <li>{@link #SILENT_TYPE_DATA}</li>
     * </ul>
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({
            SILENT_TYPE_UNDEFINED,
            SILENT_TYPE_DEFAULT,
            SILENT_TYPE_DATA
    })
    public @interface SilentPushType {}

}
