package ads.nativeview

import android.content.Context
import android.util.TypedValue

/**
 * Unit conversion for the SDK's views: each method equals
 * `TypedValue.applyDimension(unit, value, context.resources.displayMetrics)` and returns the
 * unrounded Float, so callers pick their own rounding (they all use `toInt()`).
 * The other names are the same conversion as its callers name it.
 */
object DimensionUtils {
    /**
     * Example: 15 with COMPLEX_UNIT_DIP at density 1.5 gives 22.5f, which a caller's toInt()
     * truncates to 22.
     */
    fun applyDimension(context: Context, unit: Int, value: Float): Float =
        TypedValue.applyDimension(unit, value, context.resources.displayMetrics)

    /**
     * The Int is widened to Float first, so both overloads give the same result for the same
     * value.
     */
    fun applyDimension(context: Context, unit: Int, value: Int): Float =
        applyDimension(context, unit, value.toFloat())

    fun toPixels(context: Context, unit: Int, value: Float): Float = applyDimension(context, unit, value)

    fun toPixels(context: Context, unit: Int, value: Int): Float = applyDimension(context, unit, value)

    fun convertDpToPx(context: Context, unit: Int, value: Int): Float = applyDimension(context, unit, value)

    fun convertDimension(context: Context, unit: Int, value: Int): Float = applyDimension(context, unit, value)

    fun calculateSpacing(context: Context, unit: Int, value: Int): Float = applyDimension(context, unit, value)
}
