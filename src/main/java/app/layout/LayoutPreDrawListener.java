/*
 * Watches one item layout of a NativeAdAdapter before each draw. The first time the layout is at
 * least half visible, it records the item's index, sends the impression and the loaded callback,
 * then unregisters itself through the owner so this happens once.
 */
package app.layout;

import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import ads.nativeview.AdImpressionTracker;

import ads.NativeAd;

import app.view.AdMapperKt;
import app.view.ViewVisibilityKt;

import java.util.Map;

import kotlin.jvm.functions.Function2;

public final class LayoutPreDrawListener implements ViewTreeObserver.OnPreDrawListener {

    public final FrameLayout layout;
    public final NativeAdAdapter owner;
    public final int index;

    public LayoutPreDrawListener(FrameLayout layout, NativeAdAdapter owner, int index) {
        this.layout = layout;
        this.owner = owner;
        this.index = index;
    }

    // Once the layout is visible enough, reports the ad at this index and stops listening.
    @Override
    public boolean onPreDraw() {
        boolean halfVisible = ViewVisibilityKt.isHalfVisible(layout);
        if (halfVisible) {
            owner.getBoundPositions().add(index);

            NativeAd nativeAd = owner.getNativeAds().get(index);
            String ubid = nativeAd.getCliUbid();
            // Without cliUbid neither report is sent, yet the listener is still removed below, so
            // this ad is not reported later.
            if (ubid != null) {
                String viewId = nativeAd.getUclid();
                if (viewId != null) {
                    AdImpressionTracker tracker = owner.getImpressionTracker();
                    if (tracker != null) {
                        tracker.invoke(viewId, ubid);
                    }
                }
                // The loaded callback needs only cliUbid, so it runs even when uclid is null.
                Function2 callback = owner.getOnAdLoaded();
                if (callback != null) {
                    Map map = AdMapperKt.toElementMap(nativeAd);
                    callback.invoke(map, ubid);
                }
            }

            owner.removePreDrawListener(layout);
        }
        // Returning true lets the current draw go ahead whether or not the ad was reported.
        return true;
    }
}
