/*
 * Holds one inbox category read by Gson: its name, its last message and a status object of
 * per-status message counts. The status keys "1", "2" and "4" are the string forms of
 * ObsalioPushObject.STATUS_READ, STATUS_UNREAD and STATUS_DELETED.
 */
package com.obsalio;

import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ObsalioCategory {

    /**
     * Read messages count
     */
    private static final String KEY_READ = "1";

    /**
     * Unread messages count
     */
    private static final String KEY_UNREAD = "2";

    /**
     * Deleted messages count
     */
    private static final String KEY_DELETED = "4";

    @SerializedName("ct")
    @Expose
    private String categoryName;

    @SerializedName("msg")
    @Expose
    private ObsalioPushObject lastMessage;

    @SerializedName("st")
    @Expose
    private JsonObject status;

    /**
     * Package-private, so outside code cannot create a category directly.
     */
    ObsalioCategory() {

    }

    public String getCategoryName() {

        return categoryName;
    }

    public void setCategoryName(String categoryName) {

        this.categoryName = categoryName;
    }

    public JsonObject getStatus() {

        return status;
    }

    public void setStatus(JsonObject status) {

        this.status = status;
    }

    public ObsalioPushObject getLastMessage() {

        return lastMessage;
    }

    public void setLastMessage(ObsalioPushObject lastMessage) {

        this.lastMessage = lastMessage;
    }

    public int getReadCount() {

        // A missing status object or a missing key both give 0. For example, a status of {"2":5}
        // gives read 0, unread 5 and deleted 0.
        if (status != null && status.has(KEY_READ)) {
            return status.get(KEY_READ).getAsInt();
        }

        return 0;
    }

    public int getUnReadCount() {

        if (status != null && status.has(KEY_UNREAD)) {
            return status.get(KEY_UNREAD).getAsInt();
        }

        return 0;
    }

    public int getDeletedCount() {
        if (status != null && status.has(KEY_DELETED)) {
            return status.get(KEY_DELETED).getAsInt();
        }

        return 0;
    }

}
