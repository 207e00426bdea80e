package com.obsalio;

import androidx.annotation.Nullable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Event for a screen opening. It reuses the ee to eh keys of ObsalioEventScreenClose and carries
 * no time, inputs or exit flag.
 */
class ObsalioEventScreenOpen extends ObsalioEvent {

    private static final String EVENT_CODE = "n:sco";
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

    /**
     * Create a new event with given params.
     *
     * @param pageId Page ID name
     * @param prevPageId Previous page ID name
     * @param viewList Current view IDs
     * @param prevViewList Previous view IDs
     */
    ObsalioEventScreenOpen(@Nullable String pageId, @Nullable String prevPageId,
                           @Nullable List<String> viewList, @Nullable List<String> prevViewList) {
        this.pageId = pageId;
        this.prevPageId = prevPageId;
        // Every argument may be null and is stored unchanged. The lists are kept by reference, not
        // copied.
        this.viewList = viewList;
        this.prevViewList = prevViewList;
    }

    @Override
    protected String eventCode() {
        return EVENT_CODE;
    }
}
