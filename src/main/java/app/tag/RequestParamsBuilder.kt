/*
 * Assembles the parameters for an ad request: fixed fields first, then the au list, then extras.
 */
package app.tag

// ════════════════════════════════════════════════════════════
// UTILITÁRIOS COMPARTILHADOS - Params builders
// ════════════════════════════════════════════════════════════

internal object RequestParamsBuilder {
    /**
     * Constrói parâmetros para requests de ADS
     */
    fun buildParams(
        clientId: String,
        includeAu: Boolean,
        cliUbid: String,
        pageType: String,
        pcntAu: Int,
        au: List<String>? = null,
        extras: Map<String, Any>?
    ): Map<String, Any> {

        val params = mutableMapOf<String, Any>(
            "pt"         to pageType,
            "pcnt_au"    to pcntAu,
            "cli_ubid"   to cliUbid,
            "client_id"  to clientId,
            "os_name"    to "ANDROID",
            "os_version" to "2.2.0",
        )

        // Adicionar IDs das ad units

        if (!au.isNullOrEmpty() && includeAu) {
            // Added only when includeAu is true and au is non-empty; the value stays a List rather
            // than being joined into a string.
            params["au[]"] = au
        }

        // Adicionar parâmetros extras
        if (extras != null) {
            // Applied last, so an extra whose key matches a built one, such as "pt", replaces the
            // built value.
            params.putAll(extras)
        }

        return params

    }
}
