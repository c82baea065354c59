package co.bravinor.saferoom.scan

import android.content.Context
import android.content.SharedPreferences
import java.io.IOException
import java.security.SecureRandom

/**
 * Generates and persistently stores the per-device hashing salt.
 *
 * The salt is created once on first use and then reused from shared preferences.
 */
class SaltStore(context: Context) {

    private val prefs: SharedPreferences = context.applicationContext
        .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Returns the device-unique salt as a hex string, creating it on first call.
     */
    @Throws(IOException::class)
    fun saltHex(): String {
        // Serialises first-use creation on this instance, so two concurrent calls can't each store
        // a different salt.
        synchronized(this) {
            val stored = prefs.getString(KEY_SALT, null)
            if (stored != null) return stored

            // 32 random bytes give 64 lowercase hex characters. For example, byte -1 formats as
            // "ff".
            val bytes = ByteArray(32)
            SecureRandom().nextBytes(bytes)
            val hex = bytes.joinToString("") { "%02x".format(it) }
            // apply() writes asynchronously. Later reads through prefs already return the new
            // value.
            prefs.edit().putString(KEY_SALT, hex).apply()
            return hex
        }
    }

    private companion object {
        const val PREFS_NAME = "saferoom_salt"
        /**
         * Changing this key misses the stored value and creates a new salt, so every hash changes.
         */
        const val KEY_SALT = "salt_v1"
    }
}
