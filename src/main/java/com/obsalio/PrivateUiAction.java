/*
 * Gson data holder for a UI item and UI page, read from the short JSON keys "uii" and "uip". It
 * has no setters.
 */
package com.obsalio;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class PrivateUiAction {

    @SerializedName("uii")
    @Expose
    private String uiItem;

    @SerializedName("uip")
    @Expose
    private String uiPage;

    public String getUiItem() {
        return uiItem;
    }

    public String getUiPage() {
        return uiPage;
    }
}
