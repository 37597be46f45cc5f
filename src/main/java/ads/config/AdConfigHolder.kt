package ads.config

import com.ai.osmos.core.AdConfig

/**
 * Takes the SDK config on construction; the config is not stored.
 */
class AdConfigHolder(config: AdConfig)
