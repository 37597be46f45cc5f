@file:JvmName("AdMapperKt")

package app.view

import ads.AdRequestParams

/**
 * The ad as the map handed to host listeners (click, view-load, impression): the same map as
 * [toRequestParams]. Java callers reach it as AdMapperKt.toElementMap(ad).
 */
fun AdRequestParams.toElementMap(): MutableMap<String, Any?> = toRequestParams()
