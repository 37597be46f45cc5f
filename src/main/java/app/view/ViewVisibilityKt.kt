/*
 * Tests whether at least half of a shown view's area lies within the display bounds; it ignores
 * clipping by parents and other views covering it.
 */
@file:JvmName("ViewVisibilityKt")

package app.view

import android.view.View

// Util: To check if view is 50%+ visible
fun View.isHalfVisible(): Boolean {
    if (!isShown) return false

    val location = IntArray(2)
    getLocationOnScreen(location)

    val screenWidth = resources.displayMetrics.widthPixels
    val screenHeight = resources.displayMetrics.heightPixels

    val viewArea = width * height
    val visibleLeft = maxOf(location[0], 0)
    val visibleTop = maxOf(location[1], 0)
    val visibleRight = minOf(location[0] + width, screenWidth)
    val visibleBottom = minOf(location[1] + height, screenHeight)

    val overlapWidth = visibleRight - visibleLeft
    val overlapHeight = visibleBottom - visibleTop
    // Negative overlap means the view is off screen and is clamped to 0. Example: a 400x200 view
    // at y = -100 keeps 100 rows, so 40000 of 80000 pixels, exactly 0.5, and the result is true.
    val overlapArea = maxOf(0, overlapWidth) * maxOf(0, overlapHeight)

    return viewArea > 0 && overlapArea.toFloat() / viewArea >= 0.5f
}
