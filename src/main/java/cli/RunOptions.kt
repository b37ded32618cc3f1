/*
 * Models a parsed run. RunOptions collects every command-line setting, and the enums and data
 * classes beside it name the choices those settings take. MutateConfig also locates the ignore
 * file and reads duration text. newRunId stamps each run from the local clock.
 */
package cli

import java.io.File
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/** Everything one `run` needs, as parsed from the command line. */
data class RunOptions(
    val projectPath: String,
    val device: String?,
    val devices: List<String>,
    val runId: String,
    val artifactRoot: String?,
    val shard: ShardMode?,
    val env: Map<String, String>,
    val timeoutMs: Long?,
    val filterTag: String?,
    val platform: Platform,
    val timing: Boolean,
    val appId: String?,
    val iosPhysical: Boolean,
    val iosDriverMode: IosDriverMode,
    val androidDriverMode: AndroidDriverMode,
    val androidCrossAppFallback: Boolean,
    val iosAutoFallback: Boolean,
    val waitTimeoutMs: Long?,
    val withMocks: Boolean,
    val noMocks: Boolean,
    val pretty: Boolean,
    val profile: String?,
    val preset: String?,
    val suiteName: String?,
    val scenario: String?,
    val coverage: Boolean,
    val runMode: RunMode,
    val executionPolicy: ExecutionPolicy = ExecutionPolicy(),
    val mutate: MutateConfig? = null,
    val wdaUrl: String = "http://127.0.0.1:8100",
    val wdaTimeoutMs: Long = 10_000,
    val wdaStrict: Boolean = false,
)

/**
 * An alias only, so RunConfig and RunOptions are the same type.
 */
typealias RunConfig = RunOptions

/** `--fail-fast` and `--retries`; retriesExplicit tells a preset's count not to override. */
data class ExecutionPolicy(val failFast: Boolean = false, val retries: Int = 0, val retriesExplicit: Boolean = false)

enum class Platform(val cliName: String) {
    ANDROID("android"), IOS("ios"), BOTH("both");

    val isBoth: Boolean get() = this == BOTH

    companion object {
        /**
         * entries is in declaration order, so BOTH comes last and is included.
         */
        val all: List<Platform> = entries
    }
}

/** SPLIT shares a platform's items between its devices; ALL runs every item on each. */
enum class ShardType { SPLIT, ALL }

/**
 * count is kept as given; nothing here checks its range.
 */
data class ShardMode(val type: ShardType, val count: Int)

enum class IosDriverMode { WDA, IN_APP_SDK }

enum class AndroidDriverMode { UIAUTOMATOR_SHELL, IN_APP_SDK }

/** RUN saves a missing picture, CI fails on one, UPDATE_SNAPSHOTS saves every one. */
enum class RunMode { RUN, CI, UPDATE_SNAPSHOTS }

/** How a platform's devices take the breaks of a mutation check: shared, or all on each. */
enum class SplitMode {
    SPLIT, EACH;

    companion object {
        /**
         * Matches ignoring case, so split, Split and EACH all parse; anything else gives null.
         */
        fun parse(value: String): SplitMode? = entries.firstOrNull { it.name.equals(value, ignoreCase = true) }
    }
}

enum class ItemKind { SCENARIO, CHAIN }

/** The mutation check's options; budget is in milliseconds. */
data class MutateConfig(
    val maxBreaks: Int = 20,
    val budget: Long? = null,
    val units: Set<String> = emptySet(),
    val split: SplitMode = SplitMode.SPLIT,
    val ignore: String? = null,
    val minScore: Int? = null,
) {
    /** Without --mutate-ignore, the project's mutation-ignore.json is used when there is one. */
    fun resolveFor(project: File): MutateConfig =
        if (ignore != null) this else copy(ignore = File(project, "mutation-ignore.json").takeIf { it.isFile }?.path)

    companion object {
        /** "90s", "30m", "1h" (or plain seconds) in milliseconds; null when it can't be read. */
        fun parseDuration(text: String): Long? {
            // Digits plus an optional single unit, after trimming. Decimals, inner spaces or a
            // unit like 1d give null.
            val match = Regex("(\\d+)([smh]?)").matchEntire(text.trim()) ?: return null
            // No unit means seconds, so 90 gives 90000 and 30m gives 1800000.
            val unit = when (match.groupValues[2]) { "m" -> 60_000L; "h" -> 3_600_000L; else -> 1000L }
            // Zero is refused, so 0s gives null, as does a digit run too long for a Long.
            return match.groupValues[1].toLongOrNull()?.takeIf { it > 0 }?.times(unit)
        }
    }
}

/**
 * Stamped from the local clock down to milliseconds, so ids from one time zone sort by start time.
 */
fun newRunId(): String = "run-" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss-SSS"))
