/*
 * Gson-mapped settings for one UI item, read from the keys "uii", "ive" and "ipe": an identifier
 * plus flags for including its value and marking it private.
 */
package com.obsalio;

import com.google.gson.annotations.SerializedName;

public class UiActionItem {

    @SerializedName("uii")
    private String uiItem;

    @SerializedName("ive")
    private Boolean includeValue;

    @SerializedName("ipe")
    private Boolean privateValue;

    public UiActionItem() {
    }

    public UiActionItem(String uiItem, Boolean includeValue, Boolean privateValue) {
        this.uiItem = uiItem;
        this.includeValue = includeValue;
        this.privateValue = privateValue;
    }

    public String getUiItem() {
        return uiItem;
    }

    /**
     * Returns null when "ive" was absent from the JSON.
     */
    public Boolean getIncludeValue() {
        return includeValue;
    }


    /**
     * Unlike getIncludeValue, a missing "ipe" (null) yields false, so callers can unbox safely.
     */
    public Boolean getPrivateValue() {
        return privateValue != null && privateValue;
    }
}
