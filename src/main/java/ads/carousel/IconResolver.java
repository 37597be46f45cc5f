/*
 * Resolves the mute and unmute drawable ids by name through Resources.getIdentifier. Each result
 * is stored in a static field of VideoPlayerManager, so later calls skip the lookup. The two
 * methods share no state with each other.
 */
package ads.carousel;

import android.content.Context;
import android.content.res.Resources;

public final class IconResolver {

    // Looks up the drawable id once and caches it in VideoPlayerManager.
    public static final int getMuteIcon(IconResolver resolver, Context context) {
        if (VideoPlayerManager.muteIconRes == null) {
            Resources resources = context.getResources();
            // getIdentifier yields 0 when the package has no drawable with this name, and that 0
            // is cached too, so a missing icon is never looked up again.
            int id = resources.getIdentifier("mute", "drawable", context.getPackageName());
            VideoPlayerManager.muteIconRes = Integer.valueOf(id);
        }
        Integer internalId = VideoPlayerManager.muteIconRes;
        return internalId != null ? internalId : 0;
    }

    // Looks up the drawable id once and caches it in VideoPlayerManager.
    public static final int getUnmuteIcon(IconResolver resolver, Context context) {
        if (VideoPlayerManager.unmuteIconRes == null) {
            Resources resources = context.getResources();
            int id = resources.getIdentifier("unmute", "drawable", context.getPackageName());
            VideoPlayerManager.unmuteIconRes = Integer.valueOf(id);
        }
        Integer internalId = VideoPlayerManager.unmuteIconRes;
        return internalId != null ? internalId : 0;
    }
}
