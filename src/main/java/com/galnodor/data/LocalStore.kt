package com.galnodor.data

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson

/**
 * Objects kept on the device as JSON (Gson) in the SharedPreferences file "local_store", each
 * under a key.
 */
class LocalStore private constructor(context: Context) {

    private val prefs: SharedPreferences =
        context.getSharedPreferences("local_store", Context.MODE_PRIVATE)
    private val gson = Gson()

    /** The object stored under [key], or null. */
    fun <T> get(type: Class<T>, key: String): T? {
        val json = prefs.getString(key, null) ?: return null
        return try {
            gson.fromJson(json, type)
        } catch (e: Exception) {
            null
        }
    }

    fun put(key: String, value: Any?) {
        if (value == null) prefs.edit().remove(key).apply()
        else prefs.edit().putString(key, gson.toJson(value)).apply()
    }

    /** Removes every entry holding an object equal to [value] (compared as JSON). */
    fun delete(value: Any?) {
        if (value == null) return
        val json = gson.toJson(value)
        val editor = prefs.edit()
        for ((key, stored) in prefs.all) {
            if (stored == json) editor.remove(key)
        }
        editor.apply()
    }

    fun remove(key: String) {
        prefs.edit().remove(key).apply()
    }

    companion object {
        private var instance: LocalStore? = null
        private var owner: Context? = null

        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): LocalStore {
            val app = context.applicationContext ?: context
            if (instance == null || owner !== app) {
                instance = LocalStore(app)
                owner = app
            }
            return instance!!
        }
    }
}
