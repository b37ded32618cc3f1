/*
 * Builds one ExecutionPolicy across repeated parseOption calls. applyRunOptions then replaces the
 * options' policy with it, so it belongs after every token is parsed.
 */
package cli

/**
 * Collects the run-policy options `--fail-fast` and `--retries`. An unparseable `--retries` value fails rather than
 * silently using a default; other tokens are not consumed (null) so callers can parse them.
 */
class PolicyOptionParser {

    private var policy = ExecutionPolicy()

    /** Tries to consume the option at [i] into the accumulated policy, returning how many tokens it used (or null). */
    fun parseOption(args: Array<String>, i: Int): Int? = when (args[i]) {
        "--fail-fast" -> {
            policy = policy.copy(failFast = true)
            1
        }
        "--retries" -> {
            // Consumes the flag and its value; a missing or invalid value throws instead of
            // keeping the default count.
            policy = policy.copy(retries = parseRetryCount(args, i, args[i]), retriesExplicit = true)
            // The caller advances by this count, which skips the value token.
            2
        }
        else -> null
    }

    /** Overlays the accumulated policy onto the parsed run options. */
    fun applyRunOptions(options: RunOptions): RunOptions = options.copy(
        executionPolicy = policy,
    )

    private fun parseRetryCount(args: Array<String>, i: Int, option: String): Int {
        // A missing next token and non-numeric text both become null, so a trailing `--retries` is
        // a usage error.
        val value = args.getOrNull(i + 1)?.toIntOrNull()
        // A negative value such as -1 parses as a number but is refused, so only 0 and above get
        // through.
        if (value == null || value < 0) {
            throw CliErrors.usageError("$option requires a non-negative integer (0 runs each item once).")
        }
        return value
    }
}
