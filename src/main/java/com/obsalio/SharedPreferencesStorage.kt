/*
 * Stores key-value pairs in one private SharedPreferences file. Each value is saved as its
 * toString() text passed through EncryptionUtil.b64Enc and is read back through b64Dec. Writes and
 * removals run one at a time, in launch order, on a single-thread coroutine scope, while get and
 * contains read the file at once on the caller's thread. Construction queues a one-time move of
 * entries out of an older encrypted file into the plain one.
 */
package com.obsalio

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.obsalio.callbacks.StorageCallback
import com.obsalio.core.NMSDKModule
import com.obsalio.core.storage.Storage
import com.obsalio.core.util.EncryptionUtil
import com.securepreferences.SecurePreferences
import java.io.File
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch

internal class SharedPreferencesStorage(): Storage {

	companion object {
		private const val DEFAULT_STORAGE_NAME = "53yotuierh_34_ds_dfjk"
		private const val ENC_DEFAULT_STORAGE_NAME = "enc_" + DEFAULT_STORAGE_NAME
		private const val IS_ENC_STORAGE_DELETE_FAILED = "D_" + ENC_DEFAULT_STORAGE_NAME
	}

	/**
	 * SupervisorJob keeps one failed write from cancelling the scope, and the single thread keeps
	 * writes in order.
	 */
	private val scope = CoroutineScope(SupervisorJob() + Executors.newSingleThreadExecutor().asCoroutineDispatcher())
	private val preferences: SharedPreferences = NMMainModule.context.getSharedPreferences(DEFAULT_STORAGE_NAME, Context.MODE_PRIVATE)
	private var encPreferences: SharedPreferences? = null

	init {
		// Queued first on that thread, so the migration ends before any write launched after
		// construction starts.
		deleteOldPreferences()
	}

	private fun launchWrite(write: () -> Unit) {
		scope.launch {
			try {
				write()
			} catch (e: Exception) {
				NMSDKModule.logger.e(e, "Obsalio: a storage write failed.")
			}
		}
	}

	private fun deleteOldPreferences() {
		scope.launch {
			val context = NMMainModule.context
			val isEncStorageDeleteFailed = preferences.getBoolean(IS_ENC_STORAGE_DELETE_FAILED, false)
			if (oldPreferenceFileExist(context) && !isEncStorageDeleteFailed) {
				// EncryptedSharedPreferences needs API 23; older devices, or a failure while
				// creating it, fall back to SecurePreferences on the same file name.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					try {
						val masterKey = MasterKey.Builder(context)
							.setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
							.build()

						encPreferences = EncryptedSharedPreferences.create(
							context,
							ENC_DEFAULT_STORAGE_NAME,
							masterKey,
							EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
							EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
						)
					} catch (e: Exception) {
						encPreferences = SecurePreferences(context, "SECURE_PREFERENCES_PASSWORD_PLACEHOLDER", ENC_DEFAULT_STORAGE_NAME)
					}
				} else {
					encPreferences = SecurePreferences(context, "SECURE_PREFERENCES_PASSWORD_PLACEHOLDER", ENC_DEFAULT_STORAGE_NAME)
				}
				organizeSharedPref(context)
			}
		}
	}

	private  fun oldPreferenceFileExist(context: Context): Boolean {
		try {
			val fullPath = context.applicationInfo.dataDir + "/shared_prefs/" + ENC_DEFAULT_STORAGE_NAME + ".xml"
			val file = File(fullPath)
			return file.exists()
		} catch (ignored: Exception) {
		}

		return false
	}

	private fun organizeSharedPref(context: Context) {
		try {
			val encryptedPrefMap = encPreferences!!.all

			val editor = preferences.edit()
			// Copied values get the same b64Enc encoding that put applies, so get can read them
			// back.
			for ((key) in encryptedPrefMap) {
				editor.putString(key, EncryptionUtil.b64Enc(encPreferences!!.getString(key, null).toString()))
			}

			// If the synchronous commit fails, the old file stays untouched and the next start
			// retries the copy.
			if (!editor.commit()) {
				return
			}

			// Old entries are cleared only after the copy is committed, so a crash in between
			// leaves them in both files, not in neither.
			for ((key) in encryptedPrefMap) {
				encPreferences!!.edit().remove(key).apply()
			}
		} catch (e: Exception) {
			return
		}
		try {
			val fullPath = context.applicationInfo.dataDir + "/shared_prefs/" + ENC_DEFAULT_STORAGE_NAME + ".xml"
			val file = File(fullPath)
			file.delete()
		} catch (ignored: Exception) {
			// The flag stops deleteOldPreferences from retrying the migration on later starts.
			preferences.edit().putBoolean(IS_ENC_STORAGE_DELETE_FAILED, true).commit()
		}
	}

	internal fun getEditor(): SharedPreferences.Editor {
		return preferences.edit()
	}

	override fun put(key: String, value: Any?) {
		// For example, put(k, 42) stores the encoding of "42", so get later returns decoded text,
		// not an Int.
		launchWrite { getEditor().putString(key, EncryptionUtil.b64Enc(value.toString())).commit() }
	}

	override fun put(key: String, value: Any?, callback: StorageCallback) {
		// The callback gets commit's result on the storage thread, and it is skipped if the write
		// throws.
		launchWrite { callback.onComplete(getEditor().putString(key, EncryptionUtil.b64Enc(value.toString())).commit()) }
	}

	override fun <T> get(key: String): T? {
		// A missing key, an empty string, or a value for which b64Dec returns null all give null.
		val fromPreferences = preferences.getString(key, null)
		if (fromPreferences == null || fromPreferences.isEmpty()) {
			return null
		}

		val decodedValue = EncryptionUtil.b64Dec(fromPreferences)
		return if (decodedValue != null) {
			decodedValue as T?
		} else {
			return null
		}
	}

	override fun <T> get(key: String, defaultValue: T?): T? {
		val fromPreferences = preferences.getString(key, null)
		if (fromPreferences == null || fromPreferences.isEmpty()) {
			return defaultValue
		}

		val decodedValue = EncryptionUtil.b64Dec(fromPreferences)
		return if (decodedValue != null) {
			decodedValue as T?
		} else {
			defaultValue
		}
	}

	override fun remove(key: String) {
		launchWrite { getEditor().remove(key).commit() }
	}

	override fun remove(vararg keys: String) {
		launchWrite {
			val editor = preferences.edit()
			for (key in keys) {
				editor.remove(key)
			}
			editor.commit()
		}
	}

	override fun contains(key: String): Boolean {
		// Reads the raw file without decoding and without waiting for queued writes, so it can be
		// false just after put.
		return preferences.contains(key)
	}

}
