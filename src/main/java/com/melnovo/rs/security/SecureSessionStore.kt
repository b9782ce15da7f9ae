/*
 * Keeps a session token in private shared preferences, encrypted with AES-GCM under an Android
 * Keystore key, and stores the ciphertext and IV as Base64 side by side. setToken encrypts, writes
 * both values and removes any plaintext token under the legacy key. getToken decrypts the stored
 * pair, wiping all entries if decryption fails, and when no pair exists it moves a legacy
 * plaintext token over through setToken. Public methods synchronize on the object, so a read,
 * write or migration never interleaves with another.
 */
package com.melnovo.rs.security

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

internal object SecureSessionStore {
    private const val PREFS_NAME = "rs_app_prefs"
    private const val LEGACY_TOKEN_KEY = "session_token"
    private const val ENCRYPTED_TOKEN_KEY = "session_token_enc_v1"
    private const val IV_KEY = "session_token_iv_v1"
    private const val KEY_ALIAS = "rs_session_token_aes_v1"
    private const val ANDROID_KEYSTORE = "AndroidKeyStore"
    private const val TRANSFORMATION = "AES/GCM/NoPadding"

    @Synchronized
    fun setToken(context: Context, token: String): Boolean {
        // A blank token counts as logout: every stored entry is removed and the call reports
        // success.
        if (token.isBlank()) {
            clearToken(context)
            return true
        }
        return try {
            val cipher = Cipher.getInstance(TRANSFORMATION)
            cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey())
            val encrypted = cipher.doFinal(token.toByteArray(Charsets.UTF_8))
            // The cipher creates the IV during init. It must be saved, because decryption can't
            // work without it.
            val iv = cipher.iv

            context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putString(ENCRYPTED_TOKEN_KEY, Base64.encodeToString(encrypted, Base64.NO_WRAP))
                .putString(IV_KEY, Base64.encodeToString(iv, Base64.NO_WRAP))
                .remove(LEGACY_TOKEN_KEY)
                .commit()
        } catch (_: Exception) {
            // Any keystore or cipher failure returns false and leaves the values already stored
            // unchanged.
            false
        }
    }

    @Synchronized
    fun getToken(context: Context): String? {
        val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val encryptedToken = prefs.getString(ENCRYPTED_TOKEN_KEY, null)
        val ivToken = prefs.getString(IV_KEY, null)
        if (!encryptedToken.isNullOrBlank() && !ivToken.isNullOrBlank()) {
            try {
                val cipher = Cipher.getInstance(TRANSFORMATION)
                val iv = Base64.decode(ivToken, Base64.NO_WRAP)
                val spec = GCMParameterSpec(128, iv)
                cipher.init(Cipher.DECRYPT_MODE, getOrCreateKey(), spec)
                val decrypted = cipher.doFinal(Base64.decode(encryptedToken, Base64.NO_WRAP))
                // A token that decrypts to blank comes back as null but stays in storage.
                return decrypted.toString(Charsets.UTF_8).takeIf { it.isNotBlank() }
            } catch (_: Exception) {
                // Tampered or undecodable data, or a lost key, clears everything so later calls
                // don't retry the failing decryption.
                clearToken(context)
                return null
            }
        }

        val legacyToken = prefs.getString(LEGACY_TOKEN_KEY, null)
        // The legacy token is returned only if encrypting and committing it succeed. Otherwise the
        // result is null and the plaintext value stays.
        if (!legacyToken.isNullOrBlank() && setToken(context, legacyToken)) {
            return legacyToken
        }
        return null
    }

    @Synchronized
    fun clearToken(context: Context) {
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .remove(LEGACY_TOKEN_KEY)
            .remove(ENCRYPTED_TOKEN_KEY)
            .remove(IV_KEY)
            .commit()
    }

    private fun getOrCreateKey(): SecretKey {
        val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
        (keyStore.getKey(KEY_ALIAS, null) as? SecretKey)?.let { return it }

        // A key is generated only when the alias is missing. Clearing the preferences leaves the
        // key in the keystore.
        val keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE)
        val params = KeyGenParameterSpec.Builder(
            KEY_ALIAS,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setRandomizedEncryptionRequired(true)
            .build()
        keyGenerator.init(params)
        return keyGenerator.generateKey()
    }
}
