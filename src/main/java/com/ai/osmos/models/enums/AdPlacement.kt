package com.ai.osmos.models.enums

/**
 * Page on which product ads are placed; [label] is sent as the request's page_type.
 */
enum class AdPlacement(val label: String) {
    /**
     * label, not name, is sent, so renaming a constant leaves the wire value unchanged.
     */
    SEARCH("search"),
    HOME("home"),
    CATEGORY("category"),
    PRODUCT("product"),
    PURCHASE("purchase")
}
