/*
 * Describes one HTTP request, built by a Builder that takes the path and method up front and the
 * optional headers, body, timeout and priority through chained setters. Only build() writes the
 * privately set fields. baseUrl is the one publicly settable property, and the builder never sets
 * it, so it stays null until a caller assigns it.
 */
package com.obsalio

internal class RequestSpec private constructor() {

    var baseUrl: String? = null
    var path: String? = null
        private set
    var httpMethod = 0
        private set
    var headers: Map<String, String?>? = null
        private set
    var body: String? = null
        private set
    /**
     * Zero unless setTimeout was called; what zero means is left to the code that sends the
     * request.
     */
    var timeout = 0
        private set
    var priority = 0
        private set

    class Builder(private val path: String, private val httpMethod: Int) {

        private var headers: Map<String, String?>? = null
        private var body: String? = null
        private var timeout = 0
        private var priority = 0
        fun setHeaders(headers: Map<String, String?>?): Builder {
            this.headers = headers
            return this
        }

        fun setBody(body: String?): Builder {
            this.body = body
            return this
        }

        fun setTimeout(timeout: Int): Builder {
            this.timeout = timeout
            return this
        }

        fun setPriority(priority: Int): Builder {
            this.priority = priority
            return this
        }

        /**
         * Each call makes a new RequestSpec, so one Builder can produce several specs with the
         * same values.
         */
        fun build(): RequestSpec {
            val requestSpec = RequestSpec()
            requestSpec.path = path
            requestSpec.httpMethod = httpMethod
            // Headers always become a fresh HashMap, so the spec never keeps the caller's map and
            // is non-null even after setHeaders(null). The cast on the next line depends on this.
            requestSpec.headers = HashMap()
            headers?.let { (requestSpec.headers as HashMap<String, String?>).putAll(it) }
            requestSpec.body = body
            requestSpec.timeout = timeout
            requestSpec.priority = priority
            return requestSpec
        }
    }
}
