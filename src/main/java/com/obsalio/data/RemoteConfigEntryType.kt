/*
 * A closed set of four value kinds a remote config entry can have.
 */
package com.obsalio.data

/**
 * The type of a remote config value, as the backend names it.
 */
enum class RemoteConfigEntryType {
    NUMBER,
    STRING,
    BOOLEAN,
    UNDEFINED
}
