/*
 * Names three product layout choices: horizontal, vertical and custom.
 */
package com.ai.osmos.ads.views

enum class PDAProductStyle {
    Horizontal,
    Vertical,
    Custom
}
