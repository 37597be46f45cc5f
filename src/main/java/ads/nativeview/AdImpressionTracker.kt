/*
 * Adapts a BaseNativeAdView into a (uclid, cliUbid) callback that records an impression through
 * its adTracker.
 */
package ads.nativeview

class AdImpressionTracker(
  private val tracker: BaseNativeAdView,
) : (String, String) -> Unit {
  override fun invoke(
    uclid: String,
    cliUbid: String,
  ) {
    tracker.adTracker.trackImpression(uclid, cliUbid)
  }
}
