/*
 * Defines the JSONL run events and a few text helpers for them. Each subclass of the sealed
 * RunEvent has a SerialName, which kotlinx.serialization writes as the class discriminator when
 * the event is encoded as a RunEvent. Renaming one changes what readers of the stream see. Many
 * fields are optional with defaults, so producers can leave out what they don't know.
 */
package cli

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** One line of the run's JSONL stream. */
@Serializable
sealed class RunEvent

/**
 * Used by step, scenario and retry outcomes; the constant names are written as they stand, e.g.
 * PASSED.
 */
enum class StepStatus { PASSED, FAILED, SKIPPED, BLOCKED }

@Serializable
data class DeviceInfo(val id: String, val name: String)

@Serializable
data class SessionInfo(val id: String, val platform: String, val device: DeviceInfo? = null)

@Serializable
data class ScenarioInfo(val id: String, val name: String)

@Serializable
data class CommandError(val type: String, val message: String)

@Serializable @SerialName("RunStarted")
data class RunStarted(val runId: String, val flowCount: Int, val sessionCount: Int, val schedule: String) : RunEvent()

@Serializable @SerialName("SessionStarted")
data class SessionStarted(val session: SessionInfo) : RunEvent()

/**
 * attempt pairs with maxAttempts on ScenarioFinished and on the retry events to tell which try
 * this is.
 */
@Serializable @SerialName("ScenarioStarted")
data class ScenarioStarted(val sessionId: String, val scenario: ScenarioInfo, val attempt: Int) : RunEvent()

@Serializable @SerialName("CommandStarted")
data class CommandStarted(val sessionId: String, val scenarioId: String, val label: String) : RunEvent()

/**
 * A completed command can still carry an error. This differs from CommandFailed, which always has
 * an errorType and errorMessage.
 */
@Serializable @SerialName("CommandCompleted")
data class CommandCompleted(
    val sessionId: String,
    val scenarioId: String,
    val label: String? = null,
    val durationMs: Long? = null,
    val phases: Map<String, Long> = emptyMap(),
    val metrics: Map<String, Long> = emptyMap(),
    val hints: List<String> = emptyList(),
    val error: CommandError? = null,
) : RunEvent()

@Serializable @SerialName("CommandFailed")
data class CommandFailed(
    val sessionId: String,
    val scenarioId: String,
    val label: String? = null,
    val errorType: String,
    val errorMessage: String,
    val screenshot: String? = null,
    val durationMs: Long? = null,
) : RunEvent()

@Serializable @SerialName("StepFinished")
data class StepFinished(val sessionId: String, val scenarioId: String, val step: String, val status: StepStatus, val durationMs: Long? = null) : RunEvent()

/**
 * sessionId may be absent here, unlike the other per-session events.
 */
@Serializable @SerialName("ScenarioFinished")
data class ScenarioFinished(
    val sessionId: String? = null,
    val scenarioId: String,
    val scenarioName: String,
    val status: StepStatus,
    val attempt: Int,
    val maxAttempts: Int,
    val durationMs: Long = 0,
    val skipReason: String? = null,
    val continuedAfterFailure: Boolean = false,
) : RunEvent()

@Serializable @SerialName("CleanupEvent")
data class CleanupEvent(val sessionId: String, val scenarioId: String, val actions: List<String>) : RunEvent()

@Serializable @SerialName("RetryScheduled")
data class RetryScheduled(val sessionId: String, val flowName: String, val attempt: Int, val maxAttempts: Int) : RunEvent()

@Serializable @SerialName("RetryOutcome")
data class RetryOutcome(val sessionId: String, val flowName: String, val status: StepStatus, val attempt: Int, val maxAttempts: Int) : RunEvent()

@Serializable @SerialName("LogWritten")
data class LogWritten(val sessionId: String, val path: String) : RunEvent()

/**
 * level is free text, and the formatter treats only "warning" specially.
 */
@Serializable @SerialName("StatusMessage")
data class StatusMessage(val message: String, val level: String = "info") : RunEvent()

@Serializable @SerialName("RunCompleted")
data class RunCompleted(val runId: String, val passed: Int, val failed: Int, val skipped: Int, val exitCode: Int, val durationMs: Long) : RunEvent()

object StatusMessageFormatter {
    /**
     * Any other level, "error" included, gets the info mark.
     */
    fun format(event: StatusMessage): String = (if (event.level == "warning") "⚠ " else "ℹ ") + event.message
}

object WastedWaitText {
    /**
     * Divides by 1000.0 and keeps one decimal, so 1500 gives "1.5s waiting". The separator follows
     * the default locale.
     */
    fun duration(ms: Long): String = String.format("%.1fs waiting", ms / 1000.0)

    /**
     * An empty list gives empty text.
     */
    fun hints(hints: List<String>): String = hints.joinToString("; ")
}
