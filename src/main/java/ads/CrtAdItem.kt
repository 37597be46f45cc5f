package ads

/**
 * An ad routed by its crt (placementId): the render tasks take any [AdRequestParams] under this name.
 */
typealias CrtAdItem = AdRequestParams
