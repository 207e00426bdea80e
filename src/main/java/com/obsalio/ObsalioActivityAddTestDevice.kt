/*
 * Handles a deep link that registers this device as a test device. onCreate shows a progress
 * dialog that cannot be cancelled and passes the link's query string to
 * obsalioExecutor.addTestDevice. The callback moves to the main thread, closes the progress dialog
 * and shows a result alert. Closing that alert finishes the activity, so the screen stays until
 * the user acknowledges the result. Both dialogs take their icon and title from the host app's
 * ApplicationInfo, and any failure to show one is reported once per process.
 */
package com.obsalio

import android.app.ProgressDialog
import android.os.Bundle
import android.text.TextUtils

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.obsalio.core.NMSDKModule
import com.obsalio.core.log.NMLogEventReporter
import com.obsalio.core.log.NMLogEventThrottle

internal class ObsalioActivityAddTestDevice : AppCompatActivity() {

    /**
     * Kept so dismissProgressDialog can close the dialog that showProgressDialog created; it stays
     * null if construction threw before the assignment.
     */
    internal var progressDialog: ProgressDialog? = null

    private fun handleResponse(error: ObsalioError?) {
        // A non-null error means failure, and its message is appended after the fixed prefix.
        val message = if (error != null) {
            "Test device cannot be added! Reason: " + error.message
        } else {
            "Test device added successfully!"
        }

        val dialog = AlertDialog.Builder(this, R.style.Theme_AppCompat_Dialog_Alert)
            .setMessage(message)
            .setPositiveButton("OK", null)
            .create()

        // The activity finishes through this listener however the alert closes, whether by the OK
        // button or otherwise.
        dialog.setOnDismissListener { finish() }

        // An icon value of 0 means the app declares no icon resource, so the dialog keeps its
        // default.
        if (applicationInfo.icon != 0) {
            dialog.setIcon(applicationInfo.icon)
        }
        // Title order: the localized label resource, then the non-localized label, then the fixed
        // fallback text.
        if (applicationInfo.labelRes != 0) {
            dialog.setTitle(applicationInfo.labelRes)
        } else if (!TextUtils.isEmpty(applicationInfo.nonLocalizedLabel)) {
            dialog.setTitle(applicationInfo.nonLocalizedLabel)
        } else {
            dialog.setTitle("Obsalio Tester")
        }

        // If show throws, the dismiss listener will never fire, so the catch must call finish
        // itself or the activity would stay open with no UI.
        try {
            dialog.show()
        } catch (e: Exception) {
            NMSDKModule.logEventReporter.report(NMTAGS.Tester,
                "Error on adding tester to console. Reason :: " + e.localizedMessage,
                NMLogEventReporter.SCOPE_TESTER_DIALOG,
                NMLogEventThrottle.ONCE_PER_PROCESS)
            finish()
        }
    }

    private fun showProgressDialog() {
        try {
            progressDialog = ProgressDialog(this)
            if (applicationInfo.icon != 0) {
                progressDialog?.setIcon(applicationInfo.icon)
            }
            if (applicationInfo.labelRes != 0) {
                progressDialog?.setTitle(applicationInfo.labelRes)
            } else if (!TextUtils.isEmpty(applicationInfo.nonLocalizedLabel)) {
                progressDialog?.setTitle(applicationInfo.nonLocalizedLabel)
            } else {
                progressDialog?.setTitle("Obsalio Tester")
            }
            progressDialog?.setMessage("Adding your device to Obsalio as Test Device...")
            progressDialog?.setCancelable(false)
            progressDialog?.show()
        } catch (e: Exception) {
            NMSDKModule.logEventReporter.report(NMTAGS.Tester,
                "Error on adding tester to console. (showProgressDialog) Reason :: " + e.localizedMessage,
                NMLogEventReporter.SCOPE_TESTER_PROGRESS_DIALOG,
                NMLogEventThrottle.ONCE_PER_PROCESS)
        }
    }

    private fun dismissProgressDialog() {
        // Errors on dismiss are ignored, so handleResponse still runs after this call.
        progressDialog?.let {
            try {
                it.dismiss()
            } catch (_: Exception) {

            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        showProgressDialog()

        val data = intent.data
        // With no URI or an empty query, no request is sent, and the error path runs right away.
        if (data != null && !TextUtils.isEmpty(data.query)) {
            val query = data.query
            // The result may come on a network thread; the dialogs need the main thread.
            NMSDKModule.obsalioExecutor.addTestDevice(query) { _, error ->
                runOnUiThread {
                    dismissProgressDialog()
                    handleResponse(error)
                }
            }
        } else {
            // The progress dialog was already shown at the top of onCreate, so it is closed before
            // the error alert appears.
            dismissProgressDialog()
            handleResponse(ObsalioError.generalInstance("Test device cannot be added! Query parameter is required in deeplink"))
        }
    }
}
