package com.obsalio;

import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One button of an interactive push, listed under the ia key of ObsalioPushObject. act holds the
 * click action and prms the custom extras. Either is null when its key is absent.
 */
public final class ObsalioInteractiveAction extends BaseModel {
    @SerializedName("id")
    @Expose
    private String id;

    @SerializedName("ain")
    @Expose
    private String actionIconName;

    @SerializedName("text")
    @Expose
    private String actionTitle;

    @SerializedName("act")
    @Expose
    private JsonObject action;

    @SerializedName("prms")
    @Expose
    private JsonObject customJson;

    public String getId() {
        return id;
    }

    /**
     * An action icon resource name used to display an action icon on interactive push.
     * @return Action icon name/resource if exists.
     */
    public String getActionIconName() {
        return actionIconName;
    }

    /**
     * A label title to render on the interactive push action.
     * @return Action title if exists.
     */
    public String getActionTitle() {
        return actionTitle;
    }

    public JsonObject getAction() {
        return action;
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

}
