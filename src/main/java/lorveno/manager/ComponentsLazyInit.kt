/*
 * Lazy initializer that builds AdComponents from its AdManager's scope, tracker and config.
 */
package lorveno.manager

internal class ComponentsLazyInit(
    private val owner: AdManager
) : () -> AdComponents {
    override fun invoke(): AdComponents = AdComponents(
        owner.coroutineScope,
        owner.adTracker,
        owner.config
    )
}
