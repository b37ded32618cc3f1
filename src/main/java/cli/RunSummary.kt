/*
 * finish prints timing tables when asked, then sends results to Zephyr if configured, and decides
 * the process exit code.
 */
package cli

/** Ends a run: the timing tables, the Zephyr report, and the exit code. */
object RunSummary {
    fun finish(result: RunResult, args: CliRunArgs, log: (String) -> Unit): Int {
        val options = args.options
        // --pretty alone shows per-unit totals; --timing adds every command, slowest first, with
        // its phases.
        if ((options.pretty || options.timing) && result.timings.isNotEmpty()) {
            log("")
            log(String.format("%-24s %8s %10s", "unit", "commands", "time"))
            result.timings.groupBy { it.unit }.forEach { (unit, commands) ->
                log(String.format("%-24s %8d %8d ms", unit, commands.size, commands.sumOf { it.durationMs }))
            }
            if (options.timing) {
                log("")
                result.timings.sortedByDescending { it.durationMs }.forEach { timing ->
                    log(String.format("%8d ms  %s: %s  (%s)", timing.durationMs, timing.unit, timing.label,
                        timing.phases.entries.joinToString { "${it.key} ${it.value} ms" }))
                }
            }
        }
        // Without Zephyr settings, the run's own exit code stands.
        val zephyr = args.zephyr ?: return result.exitCode
        val reported = ZephyrCommand().push(zephyr, options.pretty)
        // A failed push changes the code only under --zephyr-strict, and then to 1 even when the
        // run passed.
        return if (reported != 0 && zephyr.strict) 1 else result.exitCode
    }
}
