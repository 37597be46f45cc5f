package com.ai.osmos.models.ads

/**
 * Custom targeting parameters
 */
class CustomTargeting private constructor(private val parameters: Map<String, Any>) : TargetingParams {
    /**
     * Prefixes every key with "f."; list values get a "[]" suffix and empty lists are dropped,
     * e.g. {"color": ["red"], "size": 9} gives {"f.color[]": ["red"], "f.size": 9}, while {"tag":
     * []} gives {}.
     */
    override fun toMap(): Map<String, Any> {
        val map = mutableMapOf<String, Any>()
        parameters.forEach { (key, value) ->
            when (value) {
                is List<*> -> if (value.isNotEmpty()) map["f.$key[]"] = value
                else -> map["f.$key"] = value
            }
        }
        return map
    }

    companion object {
        /**
         * Create custom targeting with a single key-value pair (produces f.$key format)
         */
        fun customTarget(key: String, value: Any): CustomTargeting {
            return CustomTargeting(mapOf(key to value))
        }

        /**
         * Create custom targeting from a map
         */
        fun from(parameters: Map<String, Any>): CustomTargeting {
            // Copies the map so later changes to the caller's map do not change this targeting.
            return CustomTargeting(parameters.toMap())
        }
    }
}
