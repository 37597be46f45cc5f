package com.ai.osmos.models.ads

/**
 * Merges a list of targeting parameters into one map, later entries winning on equal keys.
 */
class TargetingParamsBuilder private constructor(private val params: List<TargetingParams>) {
    fun toMap(): Map<String, Any> {
        val map = mutableMapOf<String, Any>()
        // Example: [{a=1}, {a=2, b=3}] gives {a=2, b=3}. An empty list gives an empty map.
        params.forEach { map.putAll(it.toMap()) }
        return map
    }

    companion object {
        fun from(params: List<TargetingParams>): TargetingParamsBuilder = TargetingParamsBuilder(params)
    }
}
