/*
 * Extracts an optional numeric code and message from a server error body. It returns null when the
 * body is blank, is not valid JSON, or is not a JSON object.
 */
package com.obsalio.core.network

import com.google.gson.JsonObject
import com.google.gson.JsonParser

/**
 * Parses server error JSON bodies like `{"code":11000,"error":"..."}`.
 */
internal data class ObsalioServerErrorResponse(
    val code: Int?,
    val message: String?,
) {
    companion object {
        fun parse(body: String?): ObsalioServerErrorResponse? {
            if (body.isNullOrBlank()) return null
            val root = try {
                JsonParser.parseString(body) as? JsonObject ?: return null
            } catch (_: Exception) {
                return null
            }
            val code = when (val c = root.get("code")) {
                null -> null
                else -> when {
                    c.isJsonPrimitive && c.asJsonPrimitive.isNumber ->
                        try {
                            // intValueExact rejects fractions and values outside Int range, so
                            // 11000.5 or 3000000000 become null instead of being truncated.
                            c.asBigDecimal.intValueExact()
                        } catch (_: ArithmeticException) {
                            null
                        } catch (_: NumberFormatException) {
                            null
                        }
                    // A quoted code such as "11000" is also accepted.
                    c.isJsonPrimitive && c.asJsonPrimitive.isString ->
                        c.asString.toIntOrNull()
                    else -> null
                }
            }
            // Only a non-empty string error becomes the message. Numbers, objects and empty
            // strings yield null.
            val message = root.get("error")?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isString }
                ?.asString
                ?.takeIf { it.isNotEmpty() }
            return ObsalioServerErrorResponse(code, message)
        }
    }
}
