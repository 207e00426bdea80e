/*
 * Carries the inbox query that Gson serializes under short field names, with each field marked
 * @Expose. Every value is copied from the Builder when the filter is constructed. After that, only
 * pagingParams changes, set by the inbox classes between page requests.
 */
package com.obsalio

import com.google.gson.JsonObject
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class ObsalioInboxFilter(builder: Builder) : BaseModel() {
    /**
     * A bit mask of statuses; ObsalioInbox tests single flags against it with a bitwise and.
     */
    @SerializedName("st")
    @Expose
    private val statusFilter = builder.status

    @SerializedName("ps")
    @Expose
    private val pageSize = builder.pageSize

    @SerializedName("cats")
    @Expose
    private val categories: MutableList<String>? = builder.categories

    @SerializedName("ie")
    @Expose
    private val includeExpired: Boolean = builder.includeExpiredObjects

    @SerializedName("prms")
    @Expose
    private var pagingParams: JsonObject? = null

    internal fun setPagingParams(pagingParams: JsonObject?) {
        this.pagingParams = pagingParams
    }

    internal val status: Int
        get() = statusFilter

    open class Builder {
        /**
         * The default 3 sets the two lowest flag bits, 1 and 2.
         */
        var status: Int = 3
            private set

        /**
         * By default, the largest page size an Int can express is requested.
         */
        var pageSize: Int = Int.MAX_VALUE
            private set

        var categories: MutableList<String>? = null
            private set

        var includeExpiredObjects: Boolean = false
            private set

        open fun status(status: Int): Builder {
            this.status = status
            return this
        }

        open fun pageSize(pageSize: Int): Builder {
            this.pageSize = pageSize
            return this
        }

        open fun includeExpiredObjects(includeExpiredObjects: Boolean): Builder {
            this.includeExpiredObjects = includeExpiredObjects
            return this
        }

        /**
         * Stores the list by reference, so the built filter shares it with the caller.
         */
        open fun categories(categories: MutableList<String>?): Builder {
            this.categories = categories
            return this
        }

        open fun build(): ObsalioInboxFilter {
            return ObsalioInboxFilter(this)
        }
    }
}
