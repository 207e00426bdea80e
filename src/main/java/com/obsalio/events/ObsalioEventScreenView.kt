package com.obsalio.events

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.obsalio.ObsalioEvent

/**
 * This event is used for sending screen view data to user. It can also be used to share the flow
 * of the user in the application.
 *
 */
public open class ObsalioEventScreenView() : ObsalioEvent() {
    /**
     * ID for the event to send.
     */
    @SerializedName("ee") @Expose private var pageId: String? = null

    /**
     * Name for the event to send.
     */
    @SerializedName("ea") @Expose private var pageName: String? = null

    /**
     * Referrer ID for the event to send.
     */
    @SerializedName("ef") @Expose private var referrerPageId: String? = null

    /**
     * Referrer name for the event to send.
     */
    @SerializedName("ej") @Expose private var referrerPageName: String? = null

    /**
     * View list for the event to send.
     */
    @SerializedName("eh") @Expose private var viewList: List<String>? = null

    /**
     * Referrer view list for the event to send.
     */
    @SerializedName("ei") @Expose private var referrerViewList: List<String>? = null

    /**
     * Time in a page.
     */
    @SerializedName("el") @Expose private var timeInPage: Double? = null

    /**
     * The keywords that comes from screen view.
     */
    @SerializedName("eg") @Expose private var keywords: List<String>? = null

    /**
     * Contructor.
     *
     * @param pageName Page name. See [ObsalioEvent].
     * @param referrerPageName Referrer page name. See [ObsalioEvent].
     * @param timeInPage Time that spent by the user in the page. See [ObsalioEvent].
     */
    public constructor(pageName: String?, referrerPageName: String?, timeInPage: Double?) : this() {
        // This constructor leaves pageId, referrerPageId, viewList, referrerViewList and keywords
        // null. Every argument here may itself be null.
        this.pageName = pageName
        this.referrerPageName = referrerPageName
        this.timeInPage = timeInPage
    }

    /**
     * Contructor.
     *
     * @param pageName Page name. See [ObsalioEvent].
     * @param referrerPageName Referrer page name. See [ObsalioEvent].
     * @param viewList View list. See [ObsalioEvent].
     * @param referrerViewList Referrer view list. See [ObsalioEvent].
     * @param timeInPage Time that spent by the user in the page. See [ObsalioEvent].
     */
    public constructor(
        pageName: String?,
        referrerPageName: String?,
        viewList: List<String>?,
        referrerViewList: List<String>?,
        timeInPage: Double?
    ) : this() {
        // This constructor leaves pageId, referrerPageId and keywords null, so they can be set
        // only through their setters.
        this.pageName = pageName
        this.referrerPageName = referrerPageName
        this.viewList = viewList
        this.referrerViewList = referrerViewList
        this.timeInPage = timeInPage
    }

    /**
     * Here "ea" holds the page name and "ef" holds the referrer page id. In other events the same
     * keys hold different fields, so read them by event code.
     */
    override fun eventCode(): String {
        return EVENT_CODE
    }

    /**
     * Setters replace the stored value outright, and passing null clears it.
     */
    public open fun setPageId(pageId: String?) {
        this.pageId = pageId
    }

    public open fun setPageName(pageName: String?) {
        this.pageName = pageName
    }

    public open fun setReferrerPageId(referrerPageId: String?) {
        this.referrerPageId = referrerPageId
    }

    public open fun setReferrerPageName(referrerPageName: String?) {
        this.referrerPageName = referrerPageName
    }

    /**
     * The caller's list reference is kept as given and is not copied.
     */
    public open fun setViewList(viewList: List<String>?) {
        this.viewList = viewList
    }

    public open fun setReferrerViewList(referrerViewList: List<String>?) {
        this.referrerViewList = referrerViewList
    }

    /**
     * The time is stored as given. Its unit and sign are not checked.
     */
    public open fun setTimeInPage(timeInPage: Double?) {
        this.timeInPage = timeInPage
    }

    public open fun setKeywords(keywords: List<String>?) {
        this.keywords = keywords
    }

    public companion object {
        /**
         * The event code.
         * See [ObsalioEventScreenView].
         */
        public const val EVENT_CODE: String = "n:sv"
    }
}
