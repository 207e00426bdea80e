/*
 * Collects inbox count filter options through a chained Builder; build() hands the builder to the
 * private constructor, whose init copies its three values. setInboxStatus must be called before
 * build(), because reading the unset lateinit nmInboxStatus throws
 * UninitializedPropertyAccessException. includeExpired and categoryList default to null and stay
 * writable on the built filter.
 */
package com.obsalio.data

public class ObsalioInboxCountFilter private constructor(builder: Builder) {
    public val nmInboxStatus: NMInboxStatus

    public var includeExpired: Boolean? = null
    public var categoryList: List<String>? = null

    public class Builder {
        public lateinit var nmInboxStatus: NMInboxStatus
            private set
        public var includeExpired: Boolean? = null
            private set
        public var categoryList: List<String>? = null
            private set

        public fun setInboxStatus(inboxStatus: NMInboxStatus): Builder {
            nmInboxStatus = inboxStatus
            return this
        }

        public fun setIncludeExpired(includeExpired: Boolean?): Builder {
            this.includeExpired = includeExpired
            return this
        }

        public fun setCategoryList(categoryList: List<String>?): Builder {
            this.categoryList = categoryList
            return this
        }

        public fun build(): ObsalioInboxCountFilter {
            return ObsalioInboxCountFilter(this)
        }
    }

    /**
     * Setter calls made on the builder after build() don't change these copied references.
     */
    init {
        nmInboxStatus = builder.nmInboxStatus
        includeExpired = builder.includeExpired
        categoryList = builder.categoryList
    }
}
