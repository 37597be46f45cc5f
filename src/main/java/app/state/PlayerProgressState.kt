package app.state

/**
 * Per-player record of the playback events already sent (start, quartiles, complete), read by
 * VideoPlayerManager and its listeners. It is the same flag set as [ads.carousel.QuartileState],
 * which QuartileTrackingCoroutine fills, so one name points at the other.
 */
typealias PlayerProgressState = ads.carousel.QuartileState
