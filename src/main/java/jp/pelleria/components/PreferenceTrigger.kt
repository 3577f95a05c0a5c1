/*
 * Turns a command string containing "<triggerBase>_ON" or "<triggerBase>_OFF" into a boolean
 * stored under prefKey, and reads that boolean back with a caller-chosen default.
 */
package jp.pelleria.components

import android.content.SharedPreferences

class PreferenceTrigger(
        private val sp: SharedPreferences,
        private val prefKey: String,
        private val triggerBase: String
) {
    // 設定値を更新
    fun updatePrefBase(check: String, onChanged: ((Boolean) -> Unit) = {}): Boolean {
        // ON is tested first, so a string holding both markers stores true. Any match returns true
        // and calls onChanged, even when the stored value does not change.
        return when {
            check.contains("${triggerBase}_ON") -> {
                sp.edit().putBoolean(prefKey, true).apply()
                onChanged(true)
                true
            }
            check.contains("${triggerBase}_OFF") -> {
                sp.edit().putBoolean(prefKey, false).apply()
                onChanged(false)
                true
            }
            else -> {
                false
            }
        }
    }

    // 設定値を取得
    fun isPrefValueOn(default: Boolean = true): Boolean {
        return sp.getBoolean(prefKey, default)
    }
}
