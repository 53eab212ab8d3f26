package hydraulic.config

import com.typesafe.config.Config
import com.typesafe.config.ConfigOrigin

/** A typed view over a loaded configuration. */
open class BaseConfigView(val outerConfig: Config, val origin: ConfigOrigin)
