/*
 * Looks up string resources by name at runtime and falls back to a given value when no string of
 * that name exists.
 */
package jp.pelleria.support

import android.content.Context
import android.content.res.Resources

class MessageManager(val context: Context) {
    fun get(key: String, default: String): String {
        return try {
            // getIdentifier gives 0 for an unknown name, and getString(0) throws
            // NotFoundException, which selects the default.
            context.resources.getString(this.getResourceId(key))
        } catch (e: Resources.NotFoundException) {
            default
        }
    }

    operator fun get(key: String): String {
        // The key is its own fallback, so get("no_such_key") returns "no_such_key".
        return get(key, key)
    }

    private fun getResourceId(key: String): Int {
        return context.resources.getIdentifier(key, "string", context.packageName)
    }
}
