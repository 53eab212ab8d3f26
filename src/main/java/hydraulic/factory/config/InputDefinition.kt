/*
 * Turns input entries from config into InputDefinition values and expands them into checked URLs.
 * A string entry may carry an arrow-separated destination, an object entry is read through a local
 * view of its keys, and inline content is packed into a data: spec. expandToURLs resolves relative
 * specs against the defining file's directory before checking each scheme.
 */
package hydraulic.factory.config

import com.typesafe.config.Config
import com.typesafe.config.ConfigException
import com.typesafe.config.ConfigObject
import com.typesafe.config.ConfigOrigin
import com.typesafe.config.ConfigValue
import com.typesafe.config.ConfigValueType
import hydraulic.config.read
import hydraulic.kotlin.utils.text.splitArrow
import hydraulic.utils.error.UserError
import hydraulic.utils.grabbag.UserInput
import java.net.URI
import java.nio.file.Path
import java.nio.file.Paths
import java.util.Base64
import kotlin.jvm.JvmField
import org.tinylog.kotlin.Logger

/**
 * One input: the spec as written, where it was defined, an optional destination path, optional
 * remap lines, an optional extract count and HTTP headers to send.
 */
data class InputDefinition(
    val originalSpec: String,
    val origin: ConfigOrigin,
    val to: String = "",
    val remapSpec: List<String>? = null,
    val extractTimes: Int? = null,
    val httpHeaders: Map<String, String> = emptyMap(),
) {
    /**
     * For spec foo.zip with to set to lib, this renders "foo.zip -> lib (origin)", followed by
     * each remap line on its own line when there are any.
     */
    override fun toString(): String = buildString {
        append(originalSpec)
        if (to.isNotBlank()) {
            append(" -> ")
            append(to)
        }
        append(" ($origin)")
        if (!remapSpec.isNullOrEmpty()) {
            append('\n')
            remapSpec.forEach { line ->
                append(line)
                append('\n')
            }
        }
    }

    fun expandToURLs(alternateOrigin: Path?): List<URI> {
        val urls = try {
            // Relative specs resolve against the directory of the defining config file; when the
            // origin has no file name or names a merge, alternateOrigin is used instead.
            UserInput.lazyInputToURLs(
                origin.filename()?.takeIf { !it.startsWith("merge of") }?.let { Paths.get(it).parent }
                    ?: alternateOrigin,
                originalSpec
            )
        } catch (e: Exception) {
            Logger.error { "Unable to expand URI list to URLs.\norigin: $origin\nalternateOrigin: $alternateOrigin\noriginalSpec: $originalSpec" }
            // Rethrown after logging so callers still get the original exception.
            throw e
        }
        // Every expanded URL is checked, so one unsupported scheme fails the whole input.
        urls.forEach { url ->
            UserError.verify(url.scheme in SUPPORTED_URL_SCHEMES, "URL scheme ${url.scheme} isn't in the supported set: ${SUPPORTED_URL_SCHEMES.joinToString()}")
            if (url.scheme == "data") {
                UserError.verify(to != "", "A data: URL must specify the destination file, as no file name can be inferred.")
            }
        }
        return urls
    }

    companion object {
        @JvmField
        val SUPPORTED_URL_SCHEMES = setOf("http", "https", "mvn", "file", "jrt", "data", "task")

        fun fromConfigValues(values: List<ConfigValue>): List<InputDefinition> =
            values.mapNotNull { fromConfigValue(it) }

        /** Read specified key as a list of [InputDefinition]s from [config], or an empty list. */
        fun fromConfig(path: String, config: Config): List<InputDefinition> {
            val list = config.read<List<ConfigValue>?>(path) ?: return listOf()
            return fromConfigValues(list)
        }

        fun fromConfigValue(it: ConfigValue): InputDefinition? = when (it.valueType()) {
            ConfigValueType.STRING -> {
                val rawUri = it.unwrapped() as String
                // A UserError from splitArrow passes through unchanged, while an
                // IllegalArgumentException is wrapped into a UserError.
                val (uri, to) = try {
                    rawUri.splitArrow()
                } catch (e: UserError) {
                    throw e
                } catch (e: IllegalArgumentException) {
                    throw UserError("Couldn't parse arrow syntax in input", e)
                }
                if (to != null) {
                    // One leading slash is stripped so the destination stays relative, e.g.
                    // "/lib/a.jar" becomes "lib/a.jar".
                    val relativeTo = if (to.startsWith("/")) to.drop(1) else to
                    InputDefinition(uri, it.origin(), relativeTo)
                } else {
                    InputDefinition(rawUri, it.origin())
                }
            }
            ConfigValueType.OBJECT -> fromConfigObject(it)
            // Null entries give null here, and fromConfigValues drops them through mapNotNull.
            ConfigValueType.NULL -> null
            else -> throw UserError("Inputs must be either strings or objects. If using '+=' make sure you don't write 'inputs += [\"foo.com\"]', as that would try to add a list inside another list.")
        }

        private fun fromConfigObject(it: ConfigValue): InputDefinition {
            // Typed view over the keys of an input object; settings are read on access.
            class InputConfigView(private val config: Config) {
                val content: String? by OptPropertyProvider<Any?, Any?>(false, config)
                val from: String? by OptPropertyProvider<Any?, Any?>(false, config)
                val to: String? by OptPropertyProvider<Any?, Any?>(false, config)
                val remap: List<String>?
                    get() = config.read<List<String>?>("remap")
                /**
                 * extract is null when the key is absent; otherwise InputConfigViewExtractClosure
                 * turns it into a count.
                 */
                val extract: Int?
                    get() = if (config.hasPath("extract")) InputConfigViewExtractClosure(config.getValue("extract")) else null
                val httpHeaders: Map<String, String>
                    get() = config.read<Map<String, String>?>("http-headers") ?: emptyMap()
            }

            val view = hydraulic.factory.config.InputConfigView((it as ConfigObject).toConfig())
            // A content value with an unresolved substitution becomes the placeholder text rather
            // than failing the read.
            val content =
                try {
                    view.content
                } catch (ex: ConfigException.NotResolved) {
                    "<unresolved>"
                }

            // An explicit from wins over content; content alone needs a to name and is
            // base64url-encoded into a data: spec.
            val from = view.from ?: when {
                content != null -> {
                    if (view.to == null) {
                        throw UserError("An input object with explicit content must have a 'to' field giving the file name.")
                    }
                    "data:${Base64.getUrlEncoder().encodeToString(content.toByteArray())}"
                }
                else -> throw UserError("An input object must have either a 'from' or 'content' key.")
            }
            // A missing to becomes an empty string, matching the default for string inputs.
            return InputDefinition(
                originalSpec = from,
                origin = it.origin(),
                to = view.to.orEmpty(),
                remapSpec = view.remap,
                extractTimes = view.extract,
                httpHeaders = view.httpHeaders,
            )
        }
    }
}
