/*
 * Paged coupon request: page and max go out as JSON fields, and the reply is parsed as
 * ResponseFetchCoupons, whose cps list carries the coupons.
 */
package com.obsalio.user.coupon

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.obsalio.core.network.RequestBase
import com.obsalio.core.network.ResponseBase

internal class RequestFetchCoupons(
    @SerializedName("page") @Expose
    val page : Int,

    @SerializedName("max") @Expose
    val max : Int
) : RequestBase() {

    override fun path(): String = "/coupon/fetch"

    override fun getResponseClass(): Class<out ResponseBase> = ResponseFetchCoupons::class.java
}
