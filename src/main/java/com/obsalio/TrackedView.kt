/*
 * Gson model that reads the JSON keys pt and sc into path and shortCode.
 */
package com.obsalio

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

internal class TrackedView(): BaseModel() {

	@SerializedName("pt")
	@Expose
	val path: String? = null

	@SerializedName("sc")
	@Expose
	val shortCode: String? = null
}
