/*
 * Turns Retrofit call outcomes into two subclass hooks: either a parsed ResponseBase or an
 * ObsalioError with an optional HTTP status. onResponse reads the body as text and deserializes it
 * with Gson into the class named by the RequestBase. onFailure maps transport exceptions to error
 * kinds and passes a null status, since no response was received.
 */
package com.obsalio;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.google.gson.Gson;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.concurrent.TimeoutException;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public abstract class NMRetrofitCallback<T extends ResponseBody> implements Callback<T> {

	private final Gson gson = GsonUtil.gson();

	private final RequestBase requestBase;

	NMRetrofitCallback(RequestBase requestBase) {
		this.requestBase = requestBase;
	}

	@Override
	public void onResponse(@NonNull Call<T> call, @NonNull Response<T> response) {

		try {

			if (requestBase == null) {
				handleError(ObsalioError.generalInstance("RequestBase is missing!!"), response.code());

			} else if (!response.isSuccessful() && response.errorBody() != null) {
				// Reached only for non-2xx codes; the raw error body text becomes the error
				// message.
				handleError(ObsalioError.generalInstance(response.errorBody().string()), response.code());

			} else if (response.body() != null) {
				String text = response.body().string();
				// An empty body is parsed as an empty JSON object
				if (TextUtils.isEmpty(text)) {
					text = "{}";
				}

				// The cast requires the response class to extend ResponseBase; otherwise the
				// ClassCastException falls into the catch below.
				ResponseBase responseBase = (ResponseBase) gson.fromJson(text, requestBase.getResponseClass());
				handleResponseData(responseBase);

			} else {
				// Covers a successful response with a null body, or a failed one with no error
				// body.
				handleError(ObsalioError.invalidResponseInstance(), response.code());
			}

		} catch (Exception e) {
			// Body read errors and Gson parse errors are all reported here, keeping the status
			// code.
			handleError(ObsalioError.responseSerializationFailedInstance(e), response.code());
		}
	}

	protected abstract void handleResponseData(ResponseBase responseBase);

	protected abstract void handleError(ObsalioError obsalioError, Integer statusCode);

	@Override
	public void onFailure(@NonNull Call call, @NonNull Throwable t) {

		if (t instanceof ConnectException) {
			handleError(ObsalioError.noConnectionInstance(), null);

		} else if (t instanceof TimeoutException || t instanceof SocketTimeoutException) {
			handleError(ObsalioError.timeoutInstance(), null);

		} else if (t instanceof UnknownHostException) {
			handleError(ObsalioError.unknownHost(((UnknownHostException) t).getMessage()), null);

		} else if (t instanceof IllegalArgumentException) {
			handleError(ObsalioError.requestSerializationFailedInstance(t), null);

		} else  {
			handleError(ObsalioError.generalInstance(t), null);
		}
	}
}
