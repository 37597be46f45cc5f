/*
 * Two orientation choices for a native ad: horizontal or vertical.
 */
package com.ai.osmos.models.enums

enum class NativeAdStyle { Horizontal, Vertical }
