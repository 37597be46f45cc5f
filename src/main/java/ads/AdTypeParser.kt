/*
 * Maps a type string, ignoring case, to an AdType constant; a null or unlisted string gives
 * AdType.UNKNOWN.
 */
package ads

import java.util.Locale

object AdTypeParser {

    fun parse (value : String?) : AdType{
        // Uppercasing with Locale.ROOT makes matching independent of the device locale, so "video"
        // gives VIDEO.
        return when(value?.uppercase(Locale.ROOT)){
            "PDA_AD" -> AdType.PDA_AD
            "IMAGE" -> AdType.IMAGE
            "VIDEO" -> AdType.VIDEO
            "CAROUSEL" -> AdType.CAROUSEL
            "MULTI_AD" -> AdType.MULTI_AD
            "NATIVE_AD" -> AdType.NATIVE_AD
            else -> AdType.UNKNOWN
        }
    }
}
