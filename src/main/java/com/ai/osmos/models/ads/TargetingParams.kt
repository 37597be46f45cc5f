package com.ai.osmos.models.ads

/**
 * A targeting parameter, sent as query parameters by its [toMap].
 */
interface TargetingParams {
    /**
     * Keys become query parameter names; in TargetingParamsBuilder a later entry with the same key
     * replaces an earlier one.
     */
    fun toMap(): Map<String, Any>
}
