/*
 * Three size choices for a native ad layout: Small, Medium, Large.
 */
package com.ai.osmos.models.enums

enum class NativeAdLayoutType { Small, Medium, Large }
