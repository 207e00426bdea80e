/*
 * Open base for response models; RequestBase returns it by default.
 */
package com.obsalio.core.network

import com.obsalio.BaseModel

open class ResponseBase : BaseModel()
