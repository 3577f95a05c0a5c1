/*
 * Plays a raw audio resource picked from a URL. playMatched checks the URL for the trigger key and
 * records that key's argument. It then asks the subclass for a resource key and, if the preference
 * allows playback, builds and starts a MediaPlayer. Outcomes go to the shared statusListener:
 * Failure when there is no resource, Incapable when playback is off or no player can be made, and
 * Finish on completion. updatePref lets the URL change the on/off preference, but only when a
 * trigger base was given.
 */
package jp.pelleria.audio

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Resources
import android.media.MediaPlayer
import jp.pelleria.components.PreferenceTrigger
import jp.pelleria.listeners.AudioPlayerBaseListener
import jp.pelleria.listeners.AudioPlayerBaseStatus
import jp.pelleria.support.Str

abstract class AudioPlayerBase(protected val context: Context, sp: SharedPreferences, private val triggerBase: String?, prefKey: String) {
	var player: MediaPlayer? = null
	private val prefTrigger = PreferenceTrigger(sp, prefKey, triggerBase ?: "")
	private var triggerValue = ""

	private val triggerKey: String
		get() {
			// With triggerBase "bgm", the key is "bgmcheck".
			return statusChangeCategory + "check"
		}

	protected open val statusChangeCategory: String = triggerBase ?: ""

	protected open fun isMatchedTrigger(url: String): Boolean {
		return url.contains(triggerKey)
	}

	fun playMatched(url: String): Boolean {
		if (!isMatchedTrigger(url)) {
			return false
		}
		// triggerValue changes only when an argument is found. Otherwise the earlier value stays
		// and appears in later status reports.
		Str.getCustomSchemeArgument(triggerKey, url)?.let { triggerValue = it }

		getResourceKey(url).let {
			// A null key reports Failure, an empty key returns false without reporting, and any
			// other key plays.
			return when (it) {
				null -> {
					// 対応するリソースは存在しない
					statusListener?.onStatusChanged(statusChangeCategory, triggerValue,
							AudioPlayerBaseStatus.Failure)
					false
				}
				"" -> false
				else -> makeAndPlayInternal(it)
			}
		}
	}

	protected fun makeAndPlay(resourceKey: String): Boolean {
		triggerValue = resourceKey
		return makeAndPlayInternal(resourceKey)
	}

	private fun makeAndPlayInternal(resourceKey: String): Boolean {
		// When playback is not allowed by the preference, no player is made; then, or when none
		// can be made, Incapable is reported and nothing plays.
		val player = (if (canPlay()) makePlayer(resourceKey) else null)?.apply {
			// This runs before the field is overwritten, so the default release() still sees the
			// previous player.
			applyBeforePlaying(this)
			this@AudioPlayerBase.player = this
			setOnCompletionListener(this@AudioPlayerBase::onFinishPlaying)
			setVolume(volume, volume)
			start()
		}
		if (player != null) {
			return true
		} else {
			statusListener?.onStatusChanged(statusChangeCategory, triggerValue,
					AudioPlayerBaseStatus.Incapable)
			return false
		}
	}

	abstract fun formatResourceKey(resourceKey: String): String?

	protected abstract fun getResourceKey(url: String): String?

	protected abstract fun makePlayer(resourceKey: String): MediaPlayer?

	protected open fun applyBeforePlaying(player: MediaPlayer) {
		release()
	}

	abstract fun release()

	fun updatePref(url: String): Boolean {
		var res = false
		if (triggerBase != null) {
			res = prefTrigger.updatePrefBase(url)
		}
		return res
	}

	open fun onFinishPlaying(player: MediaPlayer) {
		statusListener
				?.onStatusChanged(statusChangeCategory, triggerValue, AudioPlayerBaseStatus.Finish)
	}

	fun canPlay(): Boolean {
		return prefTrigger.isPrefValueOn(true)
	}

	protected abstract val volume: Float

	fun getResourceId(resourceKey: String): Int {
		// Returns 0 when formatResourceKey yields null or no raw resource has that name.
		return formatResourceKey(resourceKey)?.let {
			context.resources.getIdentifier(
					it, "raw", context.packageName)
		} ?: 0
	}

	fun getResourceName(resourceId: Int): String? {
		// Returns null instead of throwing for an unknown id such as 0.
		return try {
			context.resources.getResourceName(resourceId)
		} catch (e: Resources.NotFoundException) {
			null
		}
	}

	companion object {
		/**
		 * Static, so one listener receives status from every player instance.
		 */
		@JvmStatic
		var statusListener: AudioPlayerBaseListener? = null
	}
}
