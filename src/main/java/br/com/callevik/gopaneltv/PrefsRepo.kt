/*
 * Persists the install id and device token in private shared preferences.
 */
package br.com.callevik.gopaneltv

import android.content.Context

import java.util.UUID

class PrefsRepo(context: Context) {
    private val prefs = context.getSharedPreferences("gopanel_tv", Context.MODE_PRIVATE)

    /**
     * Generated once on first read and stored, so later reads return the same id.
     */
    val installId: String
        get() {
            var v = prefs.getString(KEY_INSTALL_ID, null)
            if (v == null) {
                v = UUID.randomUUID().toString()
                prefs.edit().putString(KEY_INSTALL_ID, v).apply()
            }
            return v
        }

    var deviceToken: String?
        get() = prefs.getString(KEY_DEVICE_TOKEN, null)
        set(value) {
            // commit writes synchronously, so a cleared or new token is on disk before the caller
            // continues; putting null removes the key.
            prefs.edit().putString(KEY_DEVICE_TOKEN, value).commit()
        }

    fun clearDeviceToken() {
        deviceToken = null
    }

    companion object {
        private const val KEY_INSTALL_ID = "install_id"
        private const val KEY_DEVICE_TOKEN = "device_token"
    }
}
