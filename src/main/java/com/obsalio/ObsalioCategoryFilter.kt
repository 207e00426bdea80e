/*
 * Holds the options of a category filter, built through the nested Builder and serialized by Gson
 * under the short keys in @SerializedName. Values are copied from the builder once at
 * construction. The exception is pagingParams, which starts null and is set later through
 * setPagingParams from inside the module.
 */
package com.obsalio

import com.google.gson.JsonObject
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class ObsalioCategoryFilter(builder: Builder) : BaseModel() {

    @SerializedName("st")
    @Expose
    internal val status = builder.status

    @SerializedName("ie")
    @Expose
    private val includeExpiredObjects = builder.includeExpiredObjects

    @SerializedName("ps")
    @Expose
    private val pageSize = builder.pageSize

    @SerializedName("prms")
    @Expose
    private var pagingParams: JsonObject? = null

    internal fun setPagingParams(pagingParams: JsonObject?) {
        this.pagingParams = pagingParams
    }

    /**
     * Defaults when a setter is not called are status 3, pageSize Int.MAX_VALUE and
     * includeExpiredObjects false. Each setter returns the same builder, so calls can be chained.
     */
    open class Builder {
        var status = 3
            private set
        var pageSize = Int.MAX_VALUE
            private set
        var includeExpiredObjects = false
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
         * Each call makes a new filter from the builder's current values, so one builder can
         * produce several filters.
         */
        open fun build(): ObsalioCategoryFilter {
            return ObsalioCategoryFilter(this)
        }
    }
}
