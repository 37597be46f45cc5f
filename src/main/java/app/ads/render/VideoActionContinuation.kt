package app.ads.render

/** The media kind an ad URL is checked against (BaseAdView.isSupportedFormat): image or video. */
enum class VideoActionContinuation { IMAGE, VIDEO }
