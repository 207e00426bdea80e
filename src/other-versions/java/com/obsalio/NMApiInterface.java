/*
 * Retrofit endpoint that POSTs a converted body to an absolute URL given per call, with optional
 * extra headers, returning the raw response body.
 */
package com.obsalio;

import androidx.annotation.Nullable;

import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;
import retrofit2.http.Url;

interface NMApiInterface {
    @POST
    Call<ResponseBody> sendRequest(@Url String url, @HeaderMap @Nullable Map<String, String> headers, @Body Object body);
}
