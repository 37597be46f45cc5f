package ads.carousel

import android.view.View
import android.widget.ImageButton
import kotlinx.coroutines.delay

/** Shows the button once the rotation timer (3 seconds by default) has elapsed. */
internal suspend fun showButtonAfterDelay(rotationTimerSeconds: Int?, nextButton: ImageButton) {
    // A null timer falls back to 3 seconds, so 5 gives 5000 ms; the Long multiply keeps large
    // values from overflowing Int.
    val rotationTimerMs = (rotationTimerSeconds ?: 3) * 1000L
    delay(rotationTimerMs)
    // Must resume on the main thread, since it changes view visibility.
    nextButton.visibility = View.VISIBLE
}
