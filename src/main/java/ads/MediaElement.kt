/*
 * Describes one media item by its value string, its height, its width and its type string.
 */
package ads

data class MediaElement(
    val value: String,
    val height: Int,
    val width: Int,
    val type: String,
)
