/*
 * Keeps an ExoPlayer in step with its lifecycle owner: play and pause follow the resume and pause
 * events, and destroy releases the player and unregisters this observer. Any failure is reported
 * to errorCallback as an ERROR_UNKNOWN ServiceException.
 */
package com.ai.osmos.ads.renderer

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.media3.exoplayer.ExoPlayer
import com.ai.osmos.utils.error.ErrorCallback
import ads.errors.ServiceException

class VideoPlayerLifecycleObserver(
    private val player: ExoPlayer,
    /** Not private: the player managers clear it when they release the player themselves. */
    var errorCallback: ErrorCallback?
) : DefaultLifecycleObserver {

    override fun onPause(owner: LifecycleOwner) {
        try {
            player.pause()
        } catch (ex : IllegalStateException) {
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

    /**
     * Pause and resume catch only IllegalStateException, but this catches any Exception, so a
     * failed release still reaches the callback.
     */
    override fun onDestroy(owner: LifecycleOwner) {
        try {
            player.release()
            // Skipped if release throws, in which case the observer stays registered.
            owner.lifecycle.removeObserver(this)
        } catch (ex : Exception) {
            val customMessage = ex.message.toString()
            val exception = ServiceException("ERROR_UNKNOWN", customMessage, ex)
            errorCallback?.onError(exception.errorCode, exception.errorMessage, exception)
        } finally {
            // Runs whether or not release succeeded, dropping the callback reference after
            // destroy.
            errorCallback = null
        }
    }
}
