/*
 * An ImageView that plays a frame animation and calls onAnimationCompleteListener on a background
 * thread once the animation ends. The thread can be started only once, so startAnimation works
 * once per instance.
 */
package jp.pelleria.activities

import android.content.Context
import android.graphics.drawable.AnimationDrawable
import android.graphics.drawable.Drawable
import android.widget.ImageView

class AnimationImageView(context: Context, animation: Drawable) : ImageView(context) {
	private val animator: Thread

	init {
		animator = object : Thread() {
			override fun run() {
				// Any other drawable is never started, and the listener never fires.
				if (animation !is AnimationDrawable) return
				animation.start()
				var i = 0
				var duration: Long = 0
				// The total wait is the sum of all frame durations: frames of 100, 100 and 200 ms
				// give a 400 ms sleep.
				while (i < animation.numberOfFrames) {
					duration += animation.getDuration(i).toLong()
					i++
				}
				// wait for the whole animation to finish before notifying
				sleep(duration)
				onAnimationCompleteListener()
			}
		}
	}

	fun startAnimation() {
		animator.start()
	}

	var onAnimationCompleteListener: () -> Unit = {}
}
