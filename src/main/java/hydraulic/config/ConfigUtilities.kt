/*
 * Renders a config's root as indented JSON, without comments or origin notes.
 */
package hydraulic.config

import com.typesafe.config.Config
import com.typesafe.config.ConfigRenderOptions

object ConfigUtilities {
    @JvmStatic
    fun getJson(config: Config): String = config.root().render(ConfigRenderOptions.concise().setFormatted(true))
}
