/*
 * Adds a tap effect to activities. If a drawable named effect exists, setTapLayout hooks the view
 * with id tap_layout so that each touch-down adds an AnimationImageView there. That view removes
 * itself on the main thread when its animation ends. Every touch event goes to the subclass's
 * onTouchLayoutClickListener first. isTouchView lets a subclass count a view as clicked only when
 * both press and release fall inside it.
 */
package jp.pelleria.activities

import android.app.Activity
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import jp.pelleria.support.constant
import kotlin.math.roundToInt

abstract class BaseActivity : Activity() {

	internal var tapLayout: RelativeLayout? = null
	internal val mainHandler = Handler(Looper.getMainLooper())

	private var hitView: View? = null
	private val imageRectBase = RectF()

	private fun canUseEffect(): Boolean {
		// getIdentifier returns 0 when there is no drawable named effect, which turns the whole
		// effect off.
		return getTapEffectAnimationId() > 0
	}

	private val layoutId: Int
		get() = resources.getIdentifier(
				"tap_layout", "id", packageName)

	fun setTapLayout() {
		if (!canUseEffect()) {
			return
		}
		val tapLayout = findViewById<RelativeLayout>(layoutId)
		if (tapLayout != null) {
			this.tapLayout = tapLayout
			val m = resources.displayMetrics

			val edge = constant.TAP_EFFECT_IMAGE_SIZE_WIDTH * m.density
			// The base rect is empty at the origin, so this moves it to (-edge/2, -edge/2),
			// centring later effects on the touch point.
			imageRectBase.offset(-edge / 2, -edge / 2)

			tapLayout.setOnTouchListener { _, event ->
				onTouchLayoutClickListener(event)
				// Only ACTION_DOWN creates an effect. Returning true still consumes the event, so
				// the later MOVE and UP events keep arriving.
				if (isEffectCreationIgnored(event)) return@setOnTouchListener true
				val iv = createEffectView(event)
				tapLayout.addView(iv)
				tapLayout.bringChildToFront(iv)
				true
			}
			tapLayout.bringToFront()
		}
	}

	internal fun createEffectView(event: MotionEvent): ImageView {
		val animation = createAnimation()
		return if (animation != null) {
			val rect = RectF(imageRectBase)
			// Because the rect is empty, its centre is just this point: a tap at x 300 with an
			// edge of 100 gives translationX 250.
			rect.offset(event.x, event.y)

			val iv = AnimationImageView(applicationContext, animation)
					.apply {
						setImageDrawable(animation)
						translationX = rect.centerX()
						translationY = rect.centerY()
						scaleType = ImageView.ScaleType.FIT_XY
						isClickable = false
					}
			iv.onAnimationCompleteListener = {
				mainHandler.post {
					tapLayout?.removeView(iv)
				}
			}
			iv.startAnimation()
			iv
		} else {
			// With no drawable, an empty ImageView is still returned and added to the layout.
			ImageView(applicationContext)
		}
	}

	private fun getTapEffectAnimationId(): Int {
		return resources.getIdentifier(
				"effect", "drawable", packageName)
	}

	private fun createAnimation(): Drawable? {
		return resources.getDrawable(getTapEffectAnimationId(), null)
	}

	internal fun isEffectCreationIgnored(event: MotionEvent): Boolean {
		return event.action != MotionEvent.ACTION_DOWN
	}

	abstract fun onTouchLayoutClickListener(event: MotionEvent)

	/**
	 * hitView follows one view through a gesture. DOWN inside claims it, MOVE outside drops it,
	 * and UP returns true only if the view still holds it and the release is inside.
	 */
	protected fun isTouchView(view: View, event: MotionEvent): Boolean {
		val viewRect = Rect()
		view.getHitRect(viewRect)
		val inArea = viewRect.contains(event.x.roundToInt(), event.y.roundToInt())

		when (event.action) {
			MotionEvent.ACTION_DOWN -> if (hitView == null && inArea) {
				hitView = view
			}
			MotionEvent.ACTION_MOVE -> if (hitView == view && !inArea) {
				hitView = null
			}
			MotionEvent.ACTION_UP -> if (hitView == view) {
				hitView = null
				return inArea
			}
		}
		return false
	}
}
