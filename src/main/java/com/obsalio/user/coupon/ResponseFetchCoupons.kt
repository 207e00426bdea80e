/*
 * Coupon page reply; coupons stays null when the cps key is absent, and only Gson assigns it.
 */
package com.obsalio.user.coupon

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.obsalio.core.network.ResponseBase
import com.obsalio.data.NMCouponDetail

internal class ResponseFetchCoupons : ResponseBase() {

    @SerializedName("cps")
    @Expose
    var coupons : List<NMCouponDetail>? = null
        private set
}
