/*
 * Levels for the Obsalio logger, ending with NONE.
 */
package com.obsalio

enum class ObsalioLogLevel {
    DEBUG, INFO, ERROR, NONE
}
