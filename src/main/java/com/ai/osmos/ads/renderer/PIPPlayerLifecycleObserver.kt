/*
 * Binds an ExoPlayer to a host lifecycle: playback pauses and resumes with the owner, and on
 * destroy the player is released and this observer detaches itself. Failures are wrapped as
 * ServiceException values with code ERROR_UNKNOWN and sent to errorCallback when it is set.
 */
package com.ai.osmos.ads.renderer

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.media3.exoplayer.ExoPlayer
import com.ai.osmos.utils.error.ErrorCallback
import ads.errors.ServiceException

class PIPPlayerLifecycleObserver(
    private val player: ExoPlayer,
    /** Not private: the player managers clear it when they release the player themselves. */
    var errorCallback: ErrorCallback?
) : DefaultLifecycleObserver {

    override fun onPause(owner: LifecycleOwner) {
        try {
            player.pause()
        } catch (ex : IllegalStateException) {
            // If the exception has no message, toString() gives the text "null", so the callback
            // always receives a non-null message.
            val customMessage = ex.message.toString()
            val exception = ServiceException("ERROR_UNKNOWN", customMessage, ex)
            errorCallback?.onError(exception.errorCode, exception.errorMessage, exception)
        }
    }

    override fun onResume(owner: LifecycleOwner) {
        try {
            player.play()
        } catch (ex : IllegalStateException) {
            val customMessage = ex.message.toString()
            val exception = ServiceException("ERROR_UNKNOWN", customMessage, ex)
            errorCallback?.onError(exception.errorCode, exception.errorMessage, exception)
        }
    }

    override fun onDestroy(owner: LifecycleOwner) {
        try {
            player.release()
            // Runs only after release succeeds, so a release that throws leaves the observer
            // registered.
            owner.lifecycle.removeObserver(this)
        } catch (ex : Exception) {
            val customMessage = ex.message.toString()
            val exception = ServiceException("ERROR_UNKNOWN", customMessage, ex)
            errorCallback?.onError(exception.errorCode, exception.errorMessage, exception)
        } finally {
            // Cleared even when release fails, so the callback is not held past destroy.
            errorCallback = null
        }
    }
}
