/*
 * Turns a throwable into an error event: its message, printed stack trace and optional key/value
 * keywords go into Gson-exposed fields with short JSON names. The constructor fills all three
 * through the public setters.
 */
package com.obsalio

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.io.PrintWriter
import java.io.StringWriter
import java.util.HashMap

class EventError @JvmOverloads constructor(throwable: Throwable?, keys: Array<String>? = null, values: Array<String>? = null) : ObsalioEvent() {
    @SerializedName("msg")
    @Expose
    private var message: String? = null

    @SerializedName("st")
    @Expose
    private var stackTrace: String? = null

    @SerializedName("kw")
    @Expose
    private var keywords: MutableMap<String, String>? = null

    init {
        setMessage(throwable)
        setStackTrace(throwable)
        setKeywords(keys, values)
  }

    fun setMessage(throwable: Throwable?) {
        message = throwable?.message
    }

    /**
     * A null throwable prints nothing, so the field becomes an empty string rather than null.
     */
    fun setStackTrace(throwable: Throwable?) {
        val stringWriter = StringWriter()

        if (throwable != null) {
            throwable.printStackTrace(PrintWriter(stringWriter))
        }

        stackTrace = stringWriter.toString()
    }

    /**
     * Pairs keys and values by index into a fresh map, so a repeated key keeps its last value. If
     * either array is null, the current map stays as it is.
     */
    fun setKeywords(keys: Array<String>?, values: Array<String>?) {
        if (keys != null && values != null) {
            keywords = HashMap()

            for (i in keys.indices) {
                keywords!![keys[i]] = values[i]
            }
        }
    }

    override fun eventCode(): String {
        return EVENT_CODE
    }

    companion object {
        private const val EVENT_CODE = "n:err"
    }
}
