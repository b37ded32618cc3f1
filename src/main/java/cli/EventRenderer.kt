/*
 * Converts a stream of run events into console lines and passes each line to the injected sink.
 * Raw JSONL lines enter through renderLine, which decodes them and hands the result to
 * renderEvent; input that cannot be decoded is forwarded unchanged. Scenario numbering lives in
 * three fields that RunStarted resets and that both ScenarioStarted and skipped ScenarioFinished
 * events draw from, so a scenario keeps one index whichever of those events comes first. The
 * private helpers only build strings from the event they are given.
 */
package cli

import ge.devtool.app.model.wireJson

/**
 * Turns streamed JSONL [RunEvent]s into human console lines.
 *
 * Stateful: it numbers scenarios (`[i/N]`) across the run, so a scenario keeps the same index
 * in every line about it. Some events print nothing.
 */
class EventRenderer(private val sink: (String) -> Unit) {
    /**
     * Denominator of every [i/N] label, taken from the flowCount of the latest RunStarted; it
     * stays 0 if no RunStarted has been seen.
     */
    private var totalScenarios = 0
    /**
     * The last index handed out; only a scenario id that is not yet in scenarioIndexes advances
     * it.
     */
    private var scenarioCount = 0
    private val scenarioIndexes = HashMap<String, Int>()

    /** Render one JSONL line. A malformed/unknown line is passed through verbatim. */
    fun renderLine(line: String) {
        // Empty lines are dropped rather than echoed.
        if (line.isEmpty()) return
        // runCatching turns any decoding exception into null, so a bad line never stops the
        // stream.
        val event = runCatching { wireJson.decodeFromString(RunEvent.serializer(), line) }.getOrNull()
        if (event == null) sink(line) else renderEvent(event)
    }

    /** Render one decoded [RunEvent]. */
    fun renderEvent(event: RunEvent) {
        when (event) {
            is RunStarted -> {
                // Resetting all three fields lets a second RunStarted restart numbering at 1.
                totalScenarios = event.flowCount
                scenarioCount = 0
                scenarioIndexes.clear()
                sink("▶ Run ${event.runId} · ${event.flowCount} ${pluralize("flow", event.flowCount)} · " +
                    "${event.sessionCount} ${pluralize("session", event.sessionCount)} · schedule=${event.schedule}")
            }
            is SessionStarted -> {
                val device = event.session.device?.name ?: "(no device)"
                sink("  session ${event.session.id} · ${event.session.platform} · $device")
            }
            is ScenarioStarted -> {
                val key = event.scenario.id
                // getOrPut numbers an id only on first sight. Starts for ids A, B, A print [1/N],
                // [2/N], [1/N].
                val index = scenarioIndexes.getOrPut(key) { ++scenarioCount }
                // The blank line sets each scenario's block apart from the previous one.
                sink("")
                sink("▶ [$index/$totalScenarios] ${event.scenario.name}")
            }
            is CommandStarted -> Unit
            is CommandCompleted -> {
                val name = event.label ?: "(command)"
                // The leading space sits inside the optional part, so a missing duration leaves no
                // double space.
                val duration = event.durationMs?.let { " ${formatDuration(it)}" } ?: ""
                val wasted = formatWastedWait(event.metrics, event.hints)
                val error = event.error
                if (error == null) {
                    sink("  ✓ $name$duration$wasted")
                } else {
                    // A completed command that still carries an error failed without stopping the
                    // run, hence the warning mark.
                    sink("  ⚠ $name$duration$wasted  failed, continuing: ${error.type}: ${error.message}")
                }
            }
            is CommandFailed -> {
                val name = event.label ?: "(command)"
                sink("  ✗ $name  ${event.errorType}: ${event.errorMessage}")
                event.screenshot?.let { sink("    screenshot: $it") }
            }
            is LogWritten -> sink("  · log: ${event.path}")
            is CleanupEvent -> Unit
            is StatusMessage -> sink("  " + StatusMessageFormatter.format(event))
            is StepFinished -> sink(formatStep(event))
            is ScenarioFinished -> formatScenarioStep(event)?.let(sink)
            is RetryOutcome -> formatRetryOutcome(event)?.let(sink)
            is RetryScheduled -> Unit
            is RunCompleted -> {
                // The total is the sum of the three counts, so passed=3, failed=1, skipped=1
                // prints "3/5 passed".
                val ran = event.passed + event.failed + event.skipped
                val mark = if (event.exitCode == 0) "✓" else "✗"
                sink("")
                sink("$mark Run completed · ${event.passed}/$ran passed · " +
                    "${event.failed} failed · ${event.skipped} skipped (exit ${event.exitCode})")
            }
        }
    }

    /** A step-level line: status icon, status name, and the duration when known. */
    private fun formatStep(event: StepFinished): String {
        val icon = when (event.status) {
            StepStatus.PASSED -> "✓"
            StepStatus.FAILED -> "✗"
            StepStatus.SKIPPED -> "○"
            StepStatus.BLOCKED -> "⊘"
        }
        val duration = event.durationMs?.let { " (${formatDuration(it)})" } ?: ""
        val status = event.status.name.lowercase()
        return "$icon $status$duration"
    }

    /**
     * A scenario-level line: a scenario skipped without any attempt (numbered, with its reason), a failure that
     * continued under `onFailure: continue`, or an outcome reached after more than one attempt. Null otherwise.
     */
    private fun formatScenarioStep(event: ScenarioFinished): String? {
        val id = event.scenarioId
        // Attempt 0 means the scenario never started, so no ScenarioStarted line gave it an index.
        // It is numbered here from the same counter. The leading newline plays the role of
        // ScenarioStarted's blank line.
        if (event.status == StepStatus.SKIPPED && event.attempt == 0) {
            val index = scenarioIndexes.getOrPut(id) { ++scenarioCount }
            val name = event.scenarioName
            val reason = event.skipReason ?: "not run"
            return "\n○ [$index/$totalScenarios] $name  skipped ($reason)"
        }
        // Checked before maxAttempts, so a continued failure gets this line even when retries were
        // configured.
        if (event.continuedAfterFailure) {
            return "  ↳ failed after ${formatAttempts(event)}; scenario continues (onFailure: continue)"
        }
        if (event.maxAttempts > 1) {
            val status = event.status.name.lowercase()
            return "  ↳ $status after ${formatAttempts(event)}"
        }
        return null
    }

    private fun formatAttempts(event: ScenarioFinished): String {
        val attempts = event.maxAttempts
        // The noun follows maxAttempts, not attempt: attempt 1 of 1 prints "1/1 attempt", and
        // attempt 1 of 3 prints "1/3 attempts".
        val word = if (attempts == 1) "attempt" else "attempts"
        return "${event.attempt}/$attempts $word"
    }

    /** The outcome line for a flow that needed more than one `--retries` attempt; null for a first-try outcome. */
    private fun formatRetryOutcome(event: RetryOutcome): String? {
        // A first-try outcome prints nothing. Attempt 2 with maxAttempts 3 prints "↳ name: passed
        // after 2/3 attempts (--retries)".
        if (event.attempt < 2) return null
        val attempts = "${event.attempt}/${event.maxAttempts} ${pluralize("attempt", event.maxAttempts)}"
        val flow = event.flowName
        val status = event.status.name.lowercase()
        return "↳ $flow: $status after $attempts (--retries)"
    }

    private fun formatWastedWait(
        attributes: Map<String, Long>,
        suggestions: List<String>,
    ): String {
        // No wastedWaitMs metric, or less than one second of it, adds nothing to the line.
        val wastedWaitMs = attributes["wastedWaitMs"] ?: return ""
        if (wastedWaitMs < 1000) return ""
        return buildString {
            append("  (")
            append(WastedWaitText.duration(wastedWaitMs))
            append(" ")
            append(WastedWaitText.hints(suggestions))
            append(")")
        }
    }

    private fun pluralize(word: String, count: Int): String =
        if (count == 1) word else "${word}s"

    /**
     * Values under one second print as whole milliseconds. Larger values print as seconds with one
     * decimal: 999 gives "999ms" and 1500 gives "1.5s".
     */
    private fun formatDuration(ms: Long): String =
        if (ms < 1000) "${ms}ms" else String.format("%.1fs", ms / 1000.0)
}
