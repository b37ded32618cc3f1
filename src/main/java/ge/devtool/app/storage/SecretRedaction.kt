/*
 * Masks secrets in text before it is printed: each pattern keeps its leading keyword and starred
 * out the value after it.
 */
package ge.devtool.app.storage

/** Masks tokens and passwords in text that is about to be printed. */
object SecretRedaction {
    private val patterns = listOf(
        Regex("(?i)(bearer\\s+)[^\\s\"']+"),
        Regex("(?i)((?:token|password|secret)\\w*=)[^\\s&]+"),
    )

    fun redact(text: String): String {
        // Both patterns run in order, and each match keeps group 1. For example "Bearer abc.def
        // url?token=s3cr3t&x=1" becomes "Bearer *** url?token=***&x=1", while "the token: lists"
        // is unchanged because no = follows the keyword.
        var result = patterns.fold(text) { acc, pattern -> pattern.replace(acc, "$1***") }
        // The token from the environment is masked wherever it appears, but only when it has at
        // least four characters.
        System.getenv("DS_ZEPHYR_TOKEN")?.takeIf { it.length >= 4 }?.let { result = result.replace(it, "***") }
        return result
    }
}
