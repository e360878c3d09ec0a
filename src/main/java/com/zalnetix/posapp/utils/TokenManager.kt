/*
 * Stores, reads and removes one token string in a private preferences file separate from the
 * settings file.
 */
package com.zalnetix.posapp.utils

import android.content.Context

object TokenManager {
    private const val PREFS = "pos_prefs"
    private const val KEY_TOKEN = "jwt_token"

    fun saveToken(context: Context, token: String) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY_TOKEN, token).apply()
    }

    fun getToken(context: Context): String? {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_TOKEN, null)
    }

    /**
     * After removal getToken returns null, the same as when nothing was ever saved.
     */
    fun clearToken(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().remove(KEY_TOKEN).apply()
    }
}
