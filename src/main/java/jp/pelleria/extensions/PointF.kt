/*
 * Adds width and height aliases for x and y, and component-wise operators that return new points;
 * for example, (2,3) * (4,5) gives (8,15).
 */
package jp.pelleria.extensions

import android.graphics.PointF

val PointF.width: Float get() = x
val PointF.height: Float get() = y

operator fun PointF.plus(pointF: PointF): PointF {
    return PointF(x + pointF.x, y + pointF.y)
}

operator fun PointF.minus(pointF: PointF): PointF {
    return PointF(x - pointF.x, y - pointF.y)
}

operator fun PointF.times(pointF: PointF): PointF {
    return PointF(x * pointF.x, y * pointF.y)
}
