package hydraulic.kotlin.utils.text

enum class CasingStyle { KEBAB_CASE, PASCAL_CASE, NATURAL_CASE, NATURAL_TITLE_CASE }

/**
 * Splits on runs of '-', '_' or white space and before case changes: "parseHTTPResponse_code"
 * gives parse, HTTP, Response, code.
 */
private val wordBoundary = Regex("[-_\\s]+|(?<=[a-z0-9])(?=[A-Z])|(?<=[A-Z])(?=[A-Z][a-z])")

/** Splits a name written in [style] into its words. */
fun String.splitByStyle(style: CasingStyle): List<String> = when (style) {
    // Doubled separators leave empty pieces, which the filter drops: "a--b" gives a, b.
    CasingStyle.KEBAB_CASE -> split('-')
    CasingStyle.PASCAL_CASE -> split(wordBoundary)
    CasingStyle.NATURAL_CASE, CasingStyle.NATURAL_TITLE_CASE -> split(' ')
}.filter { it.isNotEmpty() }

/**
 * For ["my", "APP"] this gives my-app, MyApp, My app and My App. An empty list gives "".
 */
fun List<String>.joinWithCasingStyle(style: CasingStyle): String = when (style) {
    CasingStyle.KEBAB_CASE -> joinToString("-") { it.lowercase() }
    CasingStyle.PASCAL_CASE -> joinToString("") { it.lowercase().replaceFirstChar(Char::uppercaseChar) }
    CasingStyle.NATURAL_CASE -> joinToString(" ") { it.lowercase() }.replaceFirstChar(Char::uppercaseChar)
    CasingStyle.NATURAL_TITLE_CASE -> joinToString(" ") { it.lowercase().replaceFirstChar(Char::uppercaseChar) }
}

/** Rewrites a name given in camel, Pascal, kebab or snake case, or as words, in [style]. */
fun String.toCasingStyle(style: CasingStyle): String = split(wordBoundary).filter { it.isNotEmpty() }.joinWithCasingStyle(style)

/**
 * The ellipsis goes beyond maxLength: "abcdef".truncate(3) is "abc…". A negative maxLength makes
 * take throw.
 */
fun String.truncate(maxLength: Int): String = if (length <= maxLength) this else take(maxLength) + "…"

fun <T> Iterable<T>.bulletedList(transform: (T) -> String): String = joinToString("\n") { " - " + transform(it) }

/** Splits `a -> b` into its two sides; a string without an arrow gives a null right side. */
fun String.splitArrow(): Pair<String, String?> {
    val parts = split("->").map { it.trim() }
    // "a -> b -> c", "-> b", "a ->" and "" are refused, so a side can never contain "->".
    require(parts.size <= 2 && parts.none { it.isEmpty() }) { "Malformed arrow in '$this': expected 'from -> to'." }
    return parts[0] to parts.getOrNull(1)
}

/** Splits on white space into tokens, honouring single and double quotes; each token says whether any of it was quoted. */
fun String.splitQuoted(): Sequence<Pair<String, Boolean>> = sequence {
    val token = StringBuilder()
    var inToken = false
    var quoted = false
    var quote: Char? = null
    // Quotes are dropped and may start mid-token, so a'b c'd gives "ab cd", quoted. '' gives an
    // empty quoted token. There are no backslash escapes.
    for (c in this@splitQuoted) {
        when {
            // Inside quotes, the other quote character is literal.
            quote != null && c == quote -> quote = null
            quote != null -> token.append(c)
            c == '\'' || c == '"' -> { quote = c; quoted = true; inToken = true }
            c.isWhitespace() -> if (inToken) {
                yield(token.toString() to quoted)
                token.clear(); inToken = false; quoted = false
            }
            else -> { token.append(c); inToken = true }
        }
    }
    // The sequence is lazy, so tokens before an unterminated quote are yielded before this throws.
    require(quote == null) { "Unterminated quote in: ${this@splitQuoted}" }
    if (inToken) yield(token.toString() to quoted)
}

/**
 * A lone '\r' is left in place.
 */
fun String.toUNIXLineEndings(): String = replace("\r\n", "\n")
