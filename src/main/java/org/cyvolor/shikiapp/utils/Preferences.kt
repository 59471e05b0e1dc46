/*
 * Keeps a token, the user id, the interface language and the server address in one private
 * SharedPreferences file. Every accessor goes through the lateinit prefs, so init must run before
 * any property is used. Setters use apply, so a write returns at once and reaches disk in the
 * background.
 */
package org.cyvolor.shikiapp.utils

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import java.util.Locale

object Preferences {
    const val DEFAULT_URL = "https://shikimori.one/"
    private lateinit var prefs: SharedPreferences

    fun init(context: Context) {
        // Only the first call opens the file. The application context keeps prefs from holding an
        // Activity.
        if (!::prefs.isInitialized) prefs = context.applicationContext.getSharedPreferences("settings", Context.MODE_PRIVATE)
    }

    var token: String?
        get() = prefs.getString("token", null)
        set(value) = prefs.edit().putString("token", value).apply()
    /**
     * Returns -1 when no id is stored.
     */
    var userId: Long
        get() = prefs.getLong("user_id", -1)
        set(value) = prefs.edit().putLong("user_id", value).apply()
    var language: String
        get() = prefs.getString("language", "ru")!!
        set(value) = prefs.edit().putString("language", value).apply()
    /** The site the app talks to; tests point it at the stand-in. */
    var baseUrl: String
        get() = prefs.getString("base_url", DEFAULT_URL)!!
        set(value) = prefs.edit().putString("base_url", value).apply()

    /**
     * Calls init first, so it works while a context is still being set up. It returns a new
     * context using the stored language, "ru" unless changed, and leaves the passed context as it
     * was.
     */
    fun changeLanguage(context: Context): Context {
        init(context)
        val config = Configuration(context.resources.configuration)
        config.setLocale(Locale.forLanguageTag(language))
        return context.createConfigurationContext(config)
    }
}
