package jp.pelleria.support

import android.app.Activity
import android.view.View

/**
 * Every value is read fresh on each access, so it follows rotation and layout.
 */
class DisplayInfo(private val activity: Activity) {
    /** Display width in pixels. */
    val width: Int
        get() = activity.resources.displayMetrics.widthPixels

    /** Size of the activity's content view, 0 before it is laid out. */
    val viewWidth: Int
        get() = contentView.width

    val viewHeight: Int
        get() = contentView.height

    /**
     * requireViewById throws if the content view is missing.
     */
    private val contentView: View
        get() = activity.requireViewById(android.R.id.content)
}
