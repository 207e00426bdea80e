/*
 * Holds four user identifiers, each written only through its own setter, which wraps the argument
 * with Optional.fromNullable.
 */
package com.obsalio

import com.obsalio.internal.Optional

class NMUser {
    /**
     * Stays null until setUserId is called, and each later call replaces the stored Optional.
     */
    var userId: Optional<String>? = null
        private set

    fun setUserId(userId: String?) {
        this.userId = Optional.fromNullable(userId)
    }

    var email: Optional<String>? = null
        private set

    fun setEmail(email: String?) {
        this.email = Optional.fromNullable(email)
    }

    var msisdn: Optional<String>? = null
        private set

    fun setMsisdn(msisdn: String?) {
        this.msisdn = Optional.fromNullable(msisdn)
    }

    var whatsAppNumber: Optional<String>? = null
        private set

    fun setWhatsAppNumber(whatsAppNumber: String?) {
        this.whatsAppNumber = Optional.fromNullable(whatsAppNumber)
    }

}
