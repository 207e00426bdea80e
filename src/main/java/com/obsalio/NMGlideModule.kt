/*
 * Registers an app-level Glide module so Glide's annotation processor generates its API.
 */
package com.obsalio

import com.bumptech.glide.annotation.GlideModule
import com.bumptech.glide.module.AppGlideModule

@GlideModule
class NMGlideModule : AppGlideModule()
