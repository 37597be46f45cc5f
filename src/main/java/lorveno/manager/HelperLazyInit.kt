/*
 * Lazy initializer that builds NativeAdBinder from its AdManager's scope, tracker and config.
 */
package lorveno.manager

internal class HelperLazyInit(
    private val owner: AdManager
) : () -> NativeAdBinder {
    override fun invoke(): NativeAdBinder = NativeAdBinder(
        owner.coroutineScope,
        owner.adTracker,
        owner.config
    )
}
