/*
 * Keeps the login flag, the API token and the FCM token in one private SharedPreferences file,
 * each under its own key. Every call reopens the file by name, and writes use apply(), so they
 * land in memory at once and on disk later.
 */
package com.quarelio.android

import android.content.Context

private fun Context.preferences() = getSharedPreferences("quarelio", Context.MODE_PRIVATE)

object AuthStore {
    fun isLoggedIn(context: Context) = context.preferences().getBoolean("logged_in", false)

    fun setLoggedIn(context: Context, loggedIn: Boolean) =
        context.preferences().edit().putBoolean("logged_in", loggedIn).apply()
}

/**
 * Each subclass gets one key; saving again overwrites it, and clear removes it so getToken returns
 * null.
 */
open class TokenStore(private val key: String) {
    fun getToken(context: Context): String? = context.preferences().getString(key, null)

    fun saveToken(context: Context, token: String) = context.preferences().edit().putString(key, token).apply()

    fun clear(context: Context) = context.preferences().edit().remove(key).apply()
}

object ApiTokenStore : TokenStore("api_token")

object FcmTokenStore : TokenStore("fcm_token")
