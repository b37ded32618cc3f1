/*
 * Strips the --zephyr options from a command line in one pass and keeps their values in the
 * parser's fields. parseZephyrOptions and config build a ZephyrConfig from those fields, so they
 * give defaults unless parseZephyrArgs ran first.
 */
package cli

/** The Zephyr reporting options; cycles holds each --zephyr-cycle value (KEY or PROJ=KEY). */
data class ZephyrConfig(
    val artifactRoot: String,
    val project: String?,
    val cycles: List<String> = emptyList(),
    val cycleName: String? = null,
    val dryRun: Boolean = false,
    val strict: Boolean = false,
)

/** Takes the `--zephyr*` options out of a command line. */
class ZephyrArgParser {
    private var enabled = false
    private val cycles = mutableListOf<String>()
    private var cycleName: String? = null
    private var dryRun = false
    private var strict = false

    /** Returns the tokens that aren't Zephyr options, in order. */
    fun parseZephyrArgs(args: Array<String>): Array<String> {
        val rest = mutableListOf<String>()
        var index = 0
        while (index < args.size) {
            when (val arg = args[index]) {
                "--zephyr" -> enabled = true
                "--zephyr-cycle" -> cycles += valueAfter(args, index++, arg)
                "--zephyr-cycle-name" -> cycleName = valueAfter(args, index++, arg)
                "--zephyr-dry-run" -> dryRun = true
                "--zephyr-strict" -> strict = true
                else -> rest += arg
            }
            index++
        }
        return rest.toTypedArray()
    }

    /** Null without --zephyr; the results come from run.json under --artifact-root. */
    fun parseZephyrOptions(options: RunOptions): ZephyrConfig? {
        if (!enabled) return null
        val root = options.artifactRoot ?: throw CliErrors.usageError("--zephyr needs --artifact-root: results come from run.json there.")
        return config(root, options.projectPath)
    }

    /**
     * cycles is copied, so parsing more arguments later doesn't change a config already built.
     */
    fun config(artifactRoot: String, project: String?) = ZephyrConfig(artifactRoot, project, cycles.toList(), cycleName, dryRun, strict)

    private fun valueAfter(args: Array<String>, index: Int, option: String): String =
        args.getOrNull(index + 1)?.takeIf { !it.startsWith("-") } ?: throw CliErrors.usageError("Missing value for $option.")
}
