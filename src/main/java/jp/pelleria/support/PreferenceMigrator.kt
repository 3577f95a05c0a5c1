package jp.pelleria.support

import android.content.Context
import android.preference.PreferenceManager

object PreferenceMigrator {
    /**
     * Copies every entry of the old preferences file into the default preferences, keeping its
     * type, and then empties the old file, so a second call changes nothing.
     */
    @JvmStatic
    fun migrate(name: String, context: Context) {
        val old = context.getSharedPreferences(name, Context.MODE_PRIVATE)
        // An empty or missing old file leaves nothing to do.
        if (old.all.isEmpty()) return
        // Values go into the default preferences, where the rest of the app reads them.
        val editor = PreferenceManager.getDefaultSharedPreferences(context).edit()
        for ((key, value) in old.all) {
            // Keys already in the default preferences are overwritten; non-String members of a set
            // are dropped.
            when (value) {
                is Boolean -> editor.putBoolean(key, value)
                is Int -> editor.putInt(key, value)
                is Long -> editor.putLong(key, value)
                is Float -> editor.putFloat(key, value)
                is String -> editor.putString(key, value)
                is Set<*> -> editor.putStringSet(key, value.filterIsInstance<String>().toSet())
            }
        }
        editor.apply()
        old.edit().clear().apply()
    }
}
