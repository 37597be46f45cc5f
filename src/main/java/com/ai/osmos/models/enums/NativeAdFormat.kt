package com.ai.osmos.models.enums

/**
 * A native ad reply shown as one ad or as a carousel of all its ads.
 */
enum class NativeAdFormat { NativeAd, NativeCarouselAd }
