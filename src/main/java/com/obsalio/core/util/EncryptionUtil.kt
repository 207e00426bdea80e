/*
 * Encrypts and decrypts strings with AES-GCM, returning Base64 text, and also offers plain Base64
 * encoding and decoding of UTF-8 text. The public encrypt and decrypt turn any exception into an
 * empty string. They pass through the Base64 helpers to the private byte-array versions. A new
 * ciphertext is a random 12-byte nonce followed by the GCM output. Decryption first tries that
 * layout and, if that fails, treats the whole input as ciphertext under an IV that is kept in
 * NMSDKModule.storage and cached in ivBytes.
 */
package com.obsalio.core.util

import android.text.TextUtils
import android.util.Base64
import com.obsalio.core.NMSDKModule
import java.nio.charset.Charset
import java.security.GeneralSecurityException
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.jvm.JvmStatic

object EncryptionUtil {
    /**
     * Length of the nonce that encrypt(ByteArray) puts in front of each ciphertext;
     * decrypt(ByteArray) splits its input at this offset.
     */
    private const val GCM_IV_LENGTH = 12
    private val secureRandom = SecureRandom()
    /**
     * Filled on the first fallback decryption and then reused for the rest of the process, so
     * storage is read at most once per process.
     */
    private var ivBytes: ByteArray? = null
    private val cachedIvBytes: ByteArray?
        get() {
            if (ivBytes == null) {
                ivBytes = iVBytes
            }
            return ivBytes
        }

    // Loads the stored IV, or creates and stores a new one on first use
    private val iVBytes: ByteArray?
        get() {
            // If nothing usable is stored, 16 random bytes are made and saved as Base64; later
            // launches read the same bytes back, so the fallback IV stays fixed.
            val base64IV = NMSDKModule.storage.get("keba") as String?
            return if (base64IV.isNullOrEmpty()) {
                val bytes = ByteArray(16)
                secureRandom.nextBytes(bytes)
                NMSDKModule.storage.put("keba", Base64.encodeToString(bytes, Base64.DEFAULT))
                bytes
            } else {
                Base64.decode(base64IV, Base64.DEFAULT)
            }
        }

    @JvmStatic
    fun b64Enc(value: String): String {
        return try {
            // Empty input, like any exception, comes back unchanged. Base64.DEFAULT wraps lines
            // and adds a trailing newline to the output.
            if (!TextUtils.isEmpty(value)) {
                val bytes = value.toByteArray(Charset.forName("UTF-8"))
                Base64.encodeToString(bytes, Base64.DEFAULT)
            } else {
                value
            }
        } catch (e: Exception) {
            value
        }
    }

    @JvmStatic
    fun b64Dec(value: String): String {
        return try {
            if (!TextUtils.isEmpty(value)) {
                val bytes = Base64.decode(value, Base64.DEFAULT)
                // Kotlin's String(ByteArray) decodes as UTF-8, matching the encoding used in
                // b64Enc.
                String(bytes)
            } else {
                value
            }
        } catch (e: Exception) {
            value
        }
    }

    @JvmStatic
    fun encrypt(normalText: String): String {
        return try {
            // A successful result is never empty: even "" encrypts to 12 nonce bytes plus a
            // 16-byte tag, which is 40 Base64 characters, so "" can only mean failure.
            encryptStrAndToBase64(normalText)
        } catch (e: Exception) {
            e.printStackTrace()
            ""
        }
    }

    @JvmStatic
    fun decrypt(encryptedText: String): String {
        return try {
            decryptStrAndFromBase64(encryptedText)
        } catch (e: Exception) {
            e.printStackTrace()
            ""
        }
    }

    private fun encrypt(bytes: ByteArray): ByteArray {
        // The key is the 32-byte SHA-256 digest of a fixed string, giving AES-256. It is rebuilt
        // on each call and must match the string in decrypt(ByteArray).
        val md = MessageDigest.getInstance("SHA-256")
        md.update("ENCRYPTION_KEY_PLACEHOLDER".toByteArray())
        val digest = md.digest()
        val iv = ByteArray(GCM_IV_LENGTH)
        secureRandom.nextBytes(iv)
        // A 128-bit tag is appended by doFinal, so the output is 12 + n + 16 bytes; a 5-byte input
        // yields 33 bytes.
        val gcmParameterSpec = GCMParameterSpec(128, iv)
        val keySpec = SecretKeySpec(digest, "AES")
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, keySpec, gcmParameterSpec)
        return iv + cipher.doFinal(bytes)
    }

    private fun decrypt(bytes: ByteArray): ByteArray {
        val md = MessageDigest.getInstance("SHA-256")
        md.update("ENCRYPTION_KEY_PLACEHOLDER".toByteArray())
        val digest = md.digest()
        val keySpec = SecretKeySpec(digest, "AES")
        // Input of 12 bytes or fewer cannot hold a nonce plus data, so it goes straight to the
        // stored-IV path.
        if (bytes.size > GCM_IV_LENGTH) {
            try {
                val cipher = Cipher.getInstance("AES/GCM/NoPadding")
                cipher.init(
                    Cipher.DECRYPT_MODE,
                    keySpec,
                    GCMParameterSpec(128, bytes.copyOfRange(0, GCM_IV_LENGTH))
                )
                // The data after the first 12 bytes is decrypted with those 12 bytes as the nonce.
                // A tag mismatch throws a GeneralSecurityException, which is caught below.
                return cipher.doFinal(bytes, GCM_IV_LENGTH, bytes.size - GCM_IV_LENGTH)
            } catch (e: GeneralSecurityException) {
                // Values written with the stored IV are handled below
            }
        }
        // If this attempt also fails, the exception reaches decrypt(String), which returns "".
        val ivBytes = cachedIvBytes
        val gcmParameterSpec = GCMParameterSpec(128, ivBytes)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, keySpec, gcmParameterSpec)
        return cipher.doFinal(bytes)
    }

    private fun encryptStrAndToBase64(enStr: String): String {
        // Flag 0 is Base64.DEFAULT, so this output is line-wrapped like that of b64Enc.
        return String(
            Base64.encode(encrypt(enStr.toByteArray(Charset.forName("UTF-8"))), 0),
            Charset.forName("UTF-8")
        )
    }

    private fun decryptStrAndFromBase64(deStr: String): String {
        return String(
            decrypt(Base64.decode(deStr.toByteArray(Charset.forName("UTF-8")), 0)),
            Charset.forName("UTF-8")
        )
    }
}
