package ads

/**
 * Base of every parsed ad. Subclasses supply the ad type and identifiers that make up a request.
 * Kotlin, not Java, so that the Kotlin models can override these as properties.
 */
abstract class AdRequestParams {

    /**
     * Selects the render path; any value of AdType may arrive, UNKNOWN included.
     */
    abstract val config: AdType

    /**
     * May be null; the render tasks read it through BaseAdView.getAdUnitIdOrEmpty.
     */
    abstract val adUnitId: String?

    abstract val placementId: String

    abstract val extras: Map<*, *>?
}
