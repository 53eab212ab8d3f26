/*
 * Turns an import into a cache key by using its toString text.
 */
package hydraulic.factory.config

import hydraulic.factory.config.AbstractLayoutTreeTask.Import

internal object AbstractLayoutTreeTaskCacheKeyClosure : (Import) -> String by Import::toString
