package com.obsalio

/**
 * Enum representing the type of internal Obsalio network request.
 * Used to identify which SDK operation initiated the request.
 */
enum class ObsalioNetworkRequestType {
    /**
     * Every ObsalioNetworkRequestResult reports one of these values as its requestType.
     */
    INIT_SESSION,
    EVENT,
    ENABLE_PUSH,
    DISABLE_PUSH,
    IDENTIFY_USER,
    UPDATE_USER_PROFILE,
    SET_EMAIL_PERMISSION,
    SET_SMS_PERMISSION,
    SET_WHATSAPP_PERMISSION,
    UPDATE_DEVICE
}
