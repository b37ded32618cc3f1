/*
 * Builds a MutateConfig from command-line flags, one argument index at a time. --mutate alone
 * enables mutation with defaults, and each other handled flag both enables it and overrides one
 * field, with later flags winning. A handler validates its value before returning the copy
 * function, so a bad value fails before the config changes.
 */
package cli

/** Parses the mutation-strength flags, folding them into a [MutateConfig]. */
internal class MutateOptionParser {
    private var current: MutateConfig? = null

    private val handlers: Map<String, (String) -> (MutateConfig) -> MutateConfig> = mapOf(
        "--mutate-max" to { parsePositiveInt(it, "--mutate-max").let { n -> { c -> c.copy(maxBreaks = n) } } },
        "--mutate-budget" to {
            // The semicolon after the elvis ends the statement, so the lambda below is the result
            // rather than a trailing lambda passed to fail.
            val budget = MutateConfig.parseDuration(it)
                ?: fail("--mutate-budget takes a duration like 30m, 90s or 1h.");
            { c -> c.copy(budget = budget) }
        },
        "--mutate-units" to { parseUnits(it).let { units -> { c -> c.copy(units = units) } } },
        "--mutate-split" to {
            val split = SplitMode.parse(it) ?: fail("--mutate-split takes split or each.");
            { c -> c.copy(split = split) }
        },
        "--mutate-ignore" to { pattern -> { c -> c.copy(ignore = pattern) } },
        "--mutate-min-score" to {
            val score = it.toIntOrNull()?.takeIf { n -> n in 0..100 }
                ?: fail("--mutate-min-score takes a percentage from 0 to 100.");
            { c -> c.copy(minScore = score) }
        },
    )

    /** The parsed mutation configuration, or null when no mutation option was given. */
    val config: MutateConfig? get() = current

    /** Consumes a `--mutate*` option at [index] and returns how many arguments it took, or null. */
    fun parseOption(args: Array<String>, index: Int): Int? {
        val arg = args[index]
        if (arg == "--mutate") {
            // Repeating --mutate keeps any settings already parsed instead of resetting them.
            current = currentOrDefault()
            return 1
        }
        val apply = handlers[arg] ?: return null
        val value = args.getOrNull(index + 1)
        // A dash-prefixed value counts as missing, which also rejects a negative number such as
        // -5.
        if (value == null || value.startsWith("-")) fail("Missing value for $arg.")
        current = apply(value)(currentOrDefault())
        return 2
    }

    private fun currentOrDefault(): MutateConfig = current ?: MutateConfig()

    /** Unit names separated by commas. */
    private fun parseUnits(raw: String): Set<String> {
        // Units are collected into a set, so repeated names collapse silently, unlike --devices,
        // where duplicates fail.
        val units = raw.split(",").map { it.trim() }.filter { it.isNotEmpty() }.toSet()
        if (units.isEmpty()) fail("--mutate-units takes unit names separated by commas.")
        return units
    }

    private fun parsePositiveInt(value: String, option: String): Int =
        value.toIntOrNull()?.takeIf { it > 0 } ?: fail("$option requires a positive integer.")

    private fun fail(message: String): Nothing = throw CliErrors.usageError(message)
}
