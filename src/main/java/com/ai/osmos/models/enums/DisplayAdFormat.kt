package com.ai.osmos.models.enums

/**
 * Enum types for display ads
 */
enum class DisplayAdFormat {
    /**
     * Declaration order fixes each constant's ordinal, so append new formats at the end.
     */
    Banner,
    Carousel,
    MultiAdCarousel,
    PDA
}
