package app.events2;

import com.ai.osmos.models.events.VideoActionType;
import com.ai.osmos.utils.error.ErrorCallback;

/**
 * Receives video playback events, actions and progress, and reports failures through the error
 * callback that is set.
 */
public interface VideoEventListener {

    void setErrorCallback(ErrorCallback callback);

    /**
     * position is an int index, while progress values in the other callbacks are floats.
     */
    void onEvent(String uclid, int position, String cliUbid);

    void onAction(String uclid, String cliUbid);

    void onVideoAction(String uclid, String cliUbid,
                       VideoActionType actionType, float videoViewSec);

    void onProgress(String uclid, String cliUbid,
                    float videoViewSec, float videoDurationSec);

    /**
     * The impression entry point the views use: an impression at position 1, the default every
     * worker and parser assumes; a missing cliUbid is sent as "".
     */
    default void trackImpression(String uclid, String cliUbid) {
        onEvent(uclid, 1, cliUbid == null ? "" : cliUbid);
    }

    /** The click entry point the carousel adapters use; the same as {@link #onAction}. */
    default void trackClick(String uclid, String cliUbid) {
        onAction(uclid, cliUbid);
    }
}
