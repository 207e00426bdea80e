/*
 * Reads the SDK version string that each module's BuildConfig exposes through reflection, logs
 * what it finds, and reports an error when a module present on the classpath does not carry
 * exactly the core's version. checkCompatibility drives the whole check: it collects versions and
 * presence flags first, then decides whether to report. The parsing and reflection helpers set the
 * private flag somethingWentWrong as a side effect. Once that flag is true, the error report and
 * the debug crash are both skipped, and nothing here sets it back to false. In debug builds of the
 * host app an incompatibility throws IllegalStateException instead of only logging.
 */
package com.obsalio.core.util

import com.obsalio.NMMainModule
import com.obsalio.core.NMSDKModule

/**
 * Utility class to check if all Obsalio SDK modules are compatible.
 * It compares the major, minor and patch versions of the core module with other modules.
 */
object NMVersionChecker {

    /**
     * Holds a three-part numeric version. Any components after the third are ignored when parsing.
     */
    private data class SDKVersion(val major: Int, val minor: Int, val patch: Int) {
        companion object {
            fun fromString(version: String): SDKVersion? {
                val parts = version.split(".")
                if (parts.size < 3) {
                    somethingWentWrong = true
                    return null
                }
                val major = parts[0].toIntOrNull()
                val minor = parts[1].toIntOrNull()
                val patch = parts[2].toIntOrNull()
                return if (major != null && minor != null && patch != null) {
                    SDKVersion(major, minor, patch)
                } else {
                    somethingWentWrong = true
                    null
                }
            }
        }

        /**
         * All three parts must match exactly, so 2.4.2 is not compatible with 2.4.1.
         */
        fun isCompatible(other: SDKVersion): Boolean {
            return this.major == other.major && this.minor == other.minor && this.patch == other.patch
        }

        /**
         * Overrides the data-class form so that logs and messages show dotted text such as 2.4.1.
         */
        override fun toString(): String = "$major.$minor.$patch"
    }

    /**
     * Marks an unexpected failure during the check. When it is true, checkCompatibility still logs
     * the detected versions but skips the error block.
     */
    private var somethingWentWrong = false

    /**
     * Reads the static String field obsalioSdkVersion, which is why get receives null. A value
     * that is not a String gives null without setting the flag. A missing class or field means the
     * module is absent and returns null quietly, while any other throwable also marks
     * somethingWentWrong.
     */
    private fun getVersionFromBuildConfig(className: String): SDKVersion? {
        return try {
            val clazz = Class.forName(className)
            val field = clazz.getDeclaredField("obsalioSdkVersion")
            val value = field.get(null) as? String
            value?.let { SDKVersion.fromString(it) }
        } catch (e: ClassNotFoundException) {
            null
        } catch (e: NoSuchFieldException) {
            null
        } catch (e: Throwable) {
            somethingWentWrong = true
            null
        }
    }

    /**
     * Presence is tested through the provider class rather than BuildConfig. This lets a module
     * that is present but has no readable version be reported as a mismatch.
     */
    private fun isLibraryPresent(className: String): Boolean {
        return try {
            Class.forName(className)
            true
        } catch (e: ClassNotFoundException) {
            false
        } catch (e: Throwable) {
            somethingWentWrong = true
            false
        }
    }

    /**
     * Looks up BuildConfig.DEBUG under the context's package name. Any failure, such as an
     * uninitialized context or no class of that name, counts as release mode and so prevents the
     * crash.
     */
    private fun isDebugMode(): Boolean {
        return try {
            val context = NMMainModule.context
            val packageName = context.packageName
            val buildConfigClass = Class.forName("$packageName.BuildConfig")
            val debugField = buildConfigClass.getField("DEBUG")
            debugField.getBoolean(null)
        } catch (e: Throwable) {
            false
        }
    }

    fun checkCompatibility() {
        val coreVersion = getVersionFromBuildConfig("com.obsalio.BuildConfig")
        val fcmVersion = getVersionFromBuildConfig("com.obsalio.nmfcm.BuildConfig")
        val hmsVersion = getVersionFromBuildConfig("com.obsalio.nmhms.BuildConfig")

        val isFcmPresent = isLibraryPresent("com.obsalio.nmfcm.NMFCMProvider")
        val isHmsPresent = isLibraryPresent("com.obsalio.nmhms.NMHMSProvider")

        if (coreVersion != null) {
            NMSDKModule.logger.i("Detected nmcore SDK version: $coreVersion")
        }

        if (isFcmPresent) {
            if (fcmVersion != null) {
                NMSDKModule.logger.i("Detected nmfcm SDK version: $fcmVersion")
            }
        } else {
            NMSDKModule.logger.i("nmfcm library not present")
        }

        if (isHmsPresent) {
            if (hmsVersion != null) {
                NMSDKModule.logger.i("Detected nmhms SDK version: $hmsVersion")
            }
        } else {
            NMSDKModule.logger.i("nmhms library not present")
        }


        // A module that is absent always counts as OK. For example, with core at 2.4.1 and nmfcm
        // present at 2.4.0, isFcmOk becomes false. If the core version is unreadable, every
        // present module fails.
        val isCoreOk = coreVersion != null
        var isFcmOk = !isFcmPresent || (fcmVersion != null && coreVersion != null && fcmVersion.isCompatible(coreVersion))
        var isHmsOk = !isHmsPresent || (hmsVersion != null && coreVersion != null && hmsVersion.isCompatible(coreVersion))
        if (isFcmPresent && fcmVersion == null) isFcmOk = false
        if (isHmsPresent && hmsVersion == null) isHmsOk = false

        // The report only fires when some module failed and no helper hit an unexpected error
        // along the way.
        if ((!isCoreOk || !isFcmOk || !isHmsOk) && !somethingWentWrong) {
            NMSDKModule.logger.e("!!! Incompatible SDK versions detected !!!")
            NMSDKModule.logger.e("All Obsalio SDK modules must have the same version as nmcore: ${coreVersion?.toString() ?: "unknown"}")

            if (!isCoreOk) NMSDKModule.logger.e("nmcore: version missing or unreadable")
            if (isFcmPresent && !isFcmOk) NMSDKModule.logger.e("nmfcm: expected ${coreVersion?.toString() ?: "unknown"}, got ${fcmVersion?.toString() ?: "unknown"}")
            if (isHmsPresent && !isHmsOk) NMSDKModule.logger.e("nmhms: expected ${coreVersion?.toString() ?: "unknown"}, got ${hmsVersion?.toString() ?: "unknown"}")

            // In release builds the mismatch is only logged and execution continues.
            if (isDebugMode()) {
                throw IllegalStateException("DEBUG CRASH.\nIncompatible Obsalio SDK versions detected. All modules must have the same version (${coreVersion?.toString() ?: "unknown"}).\nCheck logs for details.")
            }
        }
    }
}
