package app.tag

import android.net.Uri

/**
 * Codifica uma entrada do mapa como parâmetros de query string
 */
internal object QueryEncoder : (Map.Entry<String, Any>) -> CharSequence {
    override fun invoke(entry: Map.Entry<String, Any>): CharSequence {
        // A list value becomes repeated pairs, so key "au[]" with ["a","b"] encodes as
        // "au[]=a&au[]=b"; every other value is encoded via toString.
        return when (val value = entry.value) {
            is List<*> -> {
                // Array handling
                value.joinToString("&") { item ->
                    "${entry.key}=${Uri.encode(item.toString())}"
                }
            }
            else -> "${entry.key}=${Uri.encode(value.toString())}"
        }
    }
}
