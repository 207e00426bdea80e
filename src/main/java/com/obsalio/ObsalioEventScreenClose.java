package com.obsalio;

import androidx.annotation.Nullable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Event for a screen closing. Keys ee to eh match ObsalioEventScreenOpen, so both events report
 * page and view IDs under the same names.
 */
class ObsalioEventScreenClose extends ObsalioEvent {

    private static final String EVENT_CODE = "n:scc";
    /** Current page ID */
    @SerializedName("ee")
    @Expose
    private final String pageId;
    /** Previous page ID name, if any. */
    @SerializedName("ef")
    @Expose
    private final String prevPageId;
    /** Current view IDs, if any. */
    @SerializedName("eg")
    @Expose
    private final List<String> viewList;
    /** Previous page's view IDs, if any. */
    @SerializedName("eh")
    @Expose
    private final List<String> prevViewList;
    /** Time spent in the page. */
    @SerializedName("el")
    @Expose
    private final Double timeInPage;
    /** All inputs sent by the user in the page, if any. */
    @SerializedName("ea")
    @Expose
    private final String inputs;
    /** Whether the page was exited instead of navigating to another one. */
    @SerializedName("fg")
    @Expose
    private final Boolean exitFlag;

    /**
     * Create a new event with given params.
     *
     * @param pageId Page ID name
     * @param prevPageId Previous page ID name
     * @param viewList Current view IDs
     * @param prevViewList Previous view IDs
     * @param timeInPage Time spent in the page
     * @param inputs Inputs sent by the user
     * @param exitFlag Whether the page was exited instead of navigating to another one
     */
    ObsalioEventScreenClose(@Nullable String pageId, @Nullable String prevPageId,
                            @Nullable List<String> viewList, @Nullable List<String> prevViewList,
                            @Nullable Double timeInPage, @Nullable String inputs, @Nullable Boolean exitFlag) {
        this.pageId = pageId;
        this.prevPageId = prevPageId;
        // The lists are stored by reference, not copied, so later changes the caller makes to them
        // also show in this event.
        this.viewList = viewList;
        this.prevViewList = prevViewList;
        // The boxed Double and Boolean let timeInPage and exitFlag stay null when unknown, instead
        // of turning into 0 or false.
        this.timeInPage = timeInPage;
        this.inputs = inputs;
        this.exitFlag = exitFlag;
    }

    @Override
    protected String eventCode() {
        return EVENT_CODE;
    }
}
