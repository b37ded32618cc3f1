/*
 * Schedules the items of a run (scenarios, chains or bare flow files) across Android and iOS
 * sessions and writes each event as one JSON line to the output, and also to events.jsonl when an
 * artifact root is set. execute resolves the project, preset, profile, items and devices, then
 * starts one thread per session. Each thread polls items from a queue that all sessions of a
 * platform share (split) or that the session holds alone (all). Each item runs through runItem,
 * runStep, runCommands and runCommand, which drive the Device and record the elements they see and
 * touch. Results gather in thread-safe queues and counters, which execute reads after every thread
 * has joined to set the exit code and write run.json, coverage.json and mutation.json. execute
 * must run before any other member, because it sets the lateinit options, output and base.
 */
package cli

import ge.devtool.app.model.wireJson
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.io.File
import java.net.URI
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread

/** A scenario, chain or flow file that a run schedules; a chain holds several scenarios. */
data class RunItem(val id: String, val name: String, val scenarios: List<ProjectModel.Scenario>, val mocks: List<String>)

/**
 * A device paired with the id that events, mock routes, log names and failure screenshots use: the
 * platform's CLI name plus a 1-based index across all chosen devices.
 */
data class Session(val id: String, val device: Device)

/**
 * One row of run.json: status is "passed", "failed" or "skipped" as runItem and skip write it, and
 * device holds the device serial.
 */
@Serializable
data class ScenarioRecord(val id: String, val name: String, val status: String, val durationMs: Long, val device: String)

/**
 * The body of run.json, written once after every session thread has joined; scenarios keep the
 * order in which the threads added them.
 */
@Serializable
data class RunFile(
    val runId: String,
    val input: String,
    val source: String,
    val startedAt: String,
    val revision: Revision,
    val exitCode: Int,
    val scenarios: List<ScenarioRecord>,
)

/**
 * One entry of mutation.json. score is caught * 100 / breaks with integer division, so 2 of 3
 * caught gives 66; device is null unless the split mode is EACH.
 */
@Serializable
data class MutationScore(val item: String, val platform: String, val device: String?, val breaks: Int, val caught: Int, val score: Int, val survived: List<String>)

/**
 * The duration and screen, wait and act milliseconds of one command that succeeded; failed
 * commands add no timing.
 */
data class CommandTiming(val unit: String, val label: String, val durationMs: Long, val phases: Map<String, Long>)

/** What a run leaves for [RunSummary]: its exit code and every command's timing. */
data class RunResult(val exitCode: Int, val timings: List<CommandTiming>)

/**
 * An expected command failure whose type becomes the error type of the event; any other exception
 * reports its class's simple name instead.
 */
class StepFailure(val type: String, message: String) : RuntimeException(message)

/** Runs the items of a `run` command on its devices and emits the run's events. */
class CliCommandRequest(
    private val wdaUrl: String,
    private val wdaTimeoutMs: Long,
    private val wdaStrict: Boolean,
    private val wdaUnavailableRemedy: SdkCheck,
    private val sink: LogSink,
    private val announcePlatform: (Platform, SavedFiles) -> String?,
) {
    /**
     * Set by execute; every other member reads it, so none may run before execute.
     */
    private lateinit var options: RunOptions
    private lateinit var output: LineBroadcaster
    /**
     * Null when the input is a flow file or a directory of .ds files; items, unitFile, the mock
     * server and the launch fallback app id all depend on it.
     */
    private var project: ProjectModel? = null
    /**
     * The root of units/, functions/, mocks/ and screenshots/: the project folder, the input
     * directory, or the input file's parent.
     */
    private lateinit var base: File
    /**
     * events.jsonl under the artifact root, emptied at start; while it is null, events go only to
     * output.
     */
    private var events: File? = null
    /**
     * One server that all sessions share; each session selects its mock groups under its own id,
     * and the device reaches the server through reverse.
     */
    private var mockServer: MockServer? = null
    /**
     * The run-wide profile each Attempt starts from: the named one, or else the project's only
     * profile.
     */
    private var profile: Map<String, String>? = null
    /**
     * Added to from several session threads at once, hence a concurrent queue.
     */
    private val records = ConcurrentLinkedQueue<ScenarioRecord>()
    private val timings = ConcurrentLinkedQueue<CommandTiming>()
    /**
     * One count per item outcome (passed, failed, skipped), increased from session threads; the
     * exit code and RunCompleted read it.
     */
    private val counts = ConcurrentHashMap<StepStatus, AtomicInteger>()
    /**
     * Screenshots written per platform, reported through announcePlatform after the run.
     */
    private val saved = Platform.entries.associateWith { SavedFiles() }
    /**
     * Unit name to every element id its screens showed, across all sessions and attempts; feeds
     * coverage.json.
     */
    private val seen = ConcurrentHashMap<String, MutableSet<String>>()
    /**
     * Unit name to the ids of elements that waitFor found for tap or assert; the touched list in
     * coverage.json.
     */
    private val touched = ConcurrentHashMap<String, MutableSet<String>>()

    /** The state of one attempt at an item on one session. */
    private inner class Attempt(val session: Session, val item: RunItem, val env: Map<String, String>, var profile: Map<String, String>?) {
        // Start of this attempt: the --timeout check and ScenarioFinished's duration measure from
        // here.
        val started = System.currentTimeMillis()
        // The app id last launched in this attempt; cleanup stops it when set.
        var app: String? = null
        // Per-unit (id, text) pairs this attempt alone saw; runItem merges their ids into the
        // run-wide seen, and mutation baselines read the pairs.
        val seen = HashMap<String, MutableSet<Pair<String, String>>>()
    }

    /**
     * Runs the whole command and returns exit code 1 when any item failed or an item scored below
     * the mutation minimum, otherwise 0. Usage errors about presets, profiles, scenarios, suites,
     * mock groups or devices are thrown before RunStarted, so they leave no events. The mock
     * server stops in finally, but summary events and artifacts are written only when the run
     * returns normally.
     */
    fun execute(options: RunOptions, output: LineBroadcaster): RunResult {
        this.options = options
        this.output = output
        val input = File(options.projectPath)
        project = if (ProjectLocator.isProjectFolder(input)) ProjectLocator.open(input).model() else null
        base = project?.folder ?: if (input.isDirectory) input else input.absoluteFile.parentFile
        // A preset is looked up only in a project; without one, every --preset name is unknown.
        val preset = options.preset?.let { name ->
            project?.presets()?.firstOrNull { it.name() == name } ?: throw CliErrors.usageError("Unknown preset: $name")
        }
        // With no --profile, the project's profile applies only when it has exactly one; with none
        // or several, profile stays null and @param arguments fail with MissingParam.
        profile = options.profile?.let { name ->
            project?.profiles()?.get(name) ?: throw CliErrors.usageError("Unknown profile: $name")
        } ?: project?.profiles()?.values?.singleOrNull()
        // With --tag, an item stays when any step's unit file holds a tag command with that
        // argument; the units are parsed here just for this, so a parse error aborts execute.
        val items = items(input).filter { item -> options.filterTag == null || item.scenarios.flatMap { it.steps() }.any { step ->
            FlowParser.parse(unitFile(step.unit())).any { it.name == "tag" && it.arg == options.filterTag }
        } }
        // Each mock group an item names must be a folder under mocks/, checked before any device
        // is touched.
        for (group in items.flatMap { it.mocks }.toSet()) {
            if (!File(base, "mocks/$group").isDirectory) throw CliErrors.usageError("Mock group $group isn't in mocks/.")
        }
        // The --shard type wins; otherwise a preset split of "balanced", or no preset, shares
        // items, "same" runs every item on every device, and any other split is rejected.
        val schedule = options.shard?.type ?: when (preset?.split()) {
            null, "balanced" -> ShardType.SPLIT
            "same" -> ShardType.ALL
            else -> throw CliErrors.usageError("Preset ${preset.name()} splits ${preset.split()}: it is for the app.")
        }
        // Fail-fast applies if either the flag or the preset asks for it; the preset's retries
        // replace the default unless --retries was given. For example, preset retries 2 without
        // the flag allows 3 attempts per item.
        val policy = options.executionPolicy.let { policy ->
            ExecutionPolicy(policy.failFast || preset?.failFast() == true, preset?.retries()?.takeUnless { policy.retriesExplicit } ?: policy.retries)
        }
        val sessions = sessions(preset)
        // Asks each iOS device's WebDriverAgent for /status before any event, so an unreachable
        // agent ends the run early.
        if (wdaStrict) sessions.map { it.device }.filterIsInstance<WdaDevice>().forEach { it.call("GET", "/status") }
        options.artifactRoot?.let { root -> events = File(root, "events.jsonl").apply { parentFile.mkdirs(); writeText("") } }
        val startedAt = Instant.now()
        emit(RunStarted(options.runId, items.size, sessions.size, schedule.name.lowercase()))
        // The mock server starts only for a project, when mocks are not disabled and either
        // --with-mocks is set or some item names a mock group.
        if (project != null && !options.noMocks && (options.withMocks || items.any { it.mocks.isNotEmpty() })) {
            mockServer = MockServer(File(base, "mocks")).apply { start() }
            emit(StatusMessage("Mock server at http://127.0.0.1:${mockServer!!.port}"))
        }
        val mutation = options.mutate?.let { MutationCheck(it) }
        try {
            // Under SPLIT without --mutate, all sessions of a platform poll one queue, so each
            // item runs once per platform; otherwise every session gets its own full copy. With 4
            // items and 2 Android devices, SPLIT gives 4 Android runs and ALL gives 8.
            val queues = sessions.groupBy { it.device.platform }.values.flatMap { group ->
                val shared = ConcurrentLinkedQueue(items)
                group.map { it to if (schedule == ShardType.SPLIT && mutation == null) shared else ConcurrentLinkedQueue(items) }
            }
            // Set by the first failing item under fail-fast; sessions then drain their queues as
            // skipped, so every item is still reported.
            val stop = AtomicBoolean(false)
            queues.map { (session, queue) ->
                emit(SessionStarted(SessionInfo(session.id, session.device.platform.cliName, DeviceInfo(session.device.serial, session.device.serial))))
                thread {
                    // Under --mutate, only the first session of each platform runs the baselines;
                    // the others end at once and take part in runBreaks.
                    if (mutation != null && session != sessions.first { it.device.platform == session.device.platform }) return@thread
                    while (true) {
                        val item = queue.poll() ?: break
                        if (stop.get()) {
                            skip(session, item)
                        } else {
                            // policy.retries counts extra attempts, so an item gets retries + 1
                            // tries.
                            val passed = if (mutation != null) mutation.baseline(session, item) else runWithRetries(session, item, policy.retries + 1)
                            if (!passed && policy.failFast) stop.set(true)
                        }
                    }
                }
            }.forEach { it.join() }
            // Starts only after every baseline thread has joined, because it reads the breaks
            // those baselines wrote.
            mutation?.runBreaks(sessions, items)
        } finally {
            mockServer?.stop()
        }
        val failed = counts[StepStatus.FAILED]?.get() ?: 0
        var exitCode = if (failed > 0) 1 else 0
        if (mutation != null && mutation.write(options.artifactRoot)) exitCode = 1
        // announcePlatform may return null, in which case that platform gets no message.
        saved.forEach { (platform, files) -> announcePlatform(platform, files)?.let { emit(StatusMessage(it)) } }
        options.artifactRoot?.let { writeArtifacts(File(it), input, startedAt, exitCode) }
        emit(RunCompleted(options.runId, counts[StepStatus.PASSED]?.get() ?: 0, failed, counts[StepStatus.SKIPPED]?.get() ?: 0,
            exitCode, System.currentTimeMillis() - startedAt.toEpochMilli()))
        return RunResult(exitCode, timings.toList())
    }

    /**
     * Without a project, each .ds file of a directory (sorted) or the single input file is its own
     * item. With a project, --scenario picks a chain if one has that id and otherwise a scenario;
     * without it, the suite named by --suite, or the project's only suite, lists the items.
     */
    private fun items(input: File): List<RunItem> {
        val project = project ?: return when {
            input.isDirectory -> input.listFiles { f -> f.extension == "ds" }.orEmpty().sorted().map(::flowItem)
            input.isFile -> listOf(flowItem(input))
            else -> throw CliErrors.usageError("No flow file, directory or project folder at ${input.path}.")
        }
        fun scenario(id: String) = project.scenarios().firstOrNull { it.id() == id } ?: throw CliErrors.usageError("Unknown scenario: $id")
        fun item(kind: ItemKind, id: String): RunItem = when (kind) {
            ItemKind.SCENARIO -> scenario(id).let { RunItem(it.id(), it.name(), listOf(it), it.mocks()) }
            // A chain becomes one item whose scenarios are resolved by id and run in order within
            // one attempt.
            ItemKind.CHAIN -> project.chains().first { it.id() == id }.let { chain -> RunItem(chain.id(), chain.name(), chain.scenarios().map(::scenario), chain.mocks()) }
        }
        options.scenario?.let { id ->
            return listOf(if (project.chains().any { it.id() == id }) item(ItemKind.CHAIN, id) else item(ItemKind.SCENARIO, id))
        }
        val suites = project.suites()
        val suite = options.suiteName?.let { name -> suites.firstOrNull { it.name() == name } ?: throw CliErrors.usageError("Unknown suite: $name") }
            ?: suites.singleOrNull()
            ?: throw CliErrors.usageError(if (suites.isEmpty()) "The project has no suite." else "The project has several suites (${suites.joinToString { it.name() }}): name one with --suite.")
        return SuiteAnalyzer.itemsOf(suite, project).map { item(it.kind(), it.id()) }
    }

    /**
     * Wraps a bare flow file as a one-scenario, one-step item whose unit is the file's own path,
     * which unitFile then uses as it is.
     */
    private fun flowItem(file: File) = RunItem(file.nameWithoutExtension, file.name,
        listOf(ProjectModel.Scenario(file.nameWithoutExtension, file.name, listOf(ProjectModel.Step(file.path, 0, "stop")), emptyList(), null)), emptyList())

    /**
     * In a project, a unit name maps to units/<name>.ds under base; otherwise the unit is already
     * a file path.
     */
    private fun unitFile(unit: String) = if (project != null) File(base, "units/$unit.ds") else File(unit)

    /**
     * Builds one session per chosen device. Named devices (--device, --devices, then the preset's)
     * each go to the first platform that lists them online; otherwise each platform takes its
     * first shard-count serials and fails when fewer are online. A preset always considers both
     * platforms, and each platform's online list loads lazily, only when first needed.
     */
    private fun sessions(preset: ProjectModel.Preset?): List<Session> {
        val platforms = if (options.platform.isBoth || preset != null) listOf(Platform.ANDROID, Platform.IOS) else listOf(options.platform)
        val online = platforms.associateWith { lazy { Devices.online(it, options.iosPhysical) } }
        val named = listOfNotNull(options.device) + options.devices + preset?.devices().orEmpty()
        val chosen = if (named.isNotEmpty()) {
            named.map { serial -> (platforms.firstOrNull { serial in online.getValue(it).value } ?: error("Device $serial is not online.")) to serial }
        } else platforms.flatMap { platform ->
            val count = options.shard?.count ?: 1
            val serials = online.getValue(platform).value
            if (serials.size < count) error("${serials.size} ${platform.cliName} device(s) online; the run needs $count.")
            serials.take(count).map { platform to it }
        }
        // Each iOS device gets the WebDriverAgent URL with the port raised by its index among iOS
        // devices: with base port 8100, the first uses 8100 and the second 8101.
        var iosIndex = 0
        return chosen.mapIndexed { index, (platform, serial) ->
            val device = if (platform == Platform.ANDROID) AdbDevice(serial) else URI(wdaUrl).let { url ->
                WdaDevice(serial, URI(url.scheme, null, url.host, url.port + iosIndex++, url.path, null, null).toString(), wdaTimeoutMs)
            }
            // The index counts across both platforms, so after one Android device the first iOS
            // session gets the number 2.
            Session("${platform.cliName}-${index + 1}", device)
        }
    }

    /**
     * Encodes the event outside the lock, then writes the file and the output under one lock, so
     * lines from concurrent sessions never interleave and both get the same order.
     */
    private fun emit(event: RunEvent) {
        val line = wireJson.encodeToString(RunEvent.serializer(), event)
        synchronized(this) {
            events?.appendText(line + "\n")
            output.emit(line)
        }
    }

    private fun status(passed: Boolean) = if (passed) StepStatus.PASSED else StepStatus.FAILED

    /**
     * Creates the counter on first use and returns the new total.
     */
    private fun count(status: StepStatus) = counts.getOrPut(status) { AtomicInteger() }.incrementAndGet()

    /**
     * Reports a fail-fast skip: one ScenarioFinished as attempt 1 of 1, a skipped record for each
     * of the item's scenarios, and one SKIPPED count for the whole item.
     */
    private fun skip(session: Session, item: RunItem) {
        emit(ScenarioFinished(session.id, item.id, item.name, StepStatus.SKIPPED, 0, 1, skipReason = "fail-fast"))
        item.scenarios.forEach { records += ScenarioRecord(it.id(), it.name(), "skipped", 0, session.device.serial) }
        count(StepStatus.SKIPPED)
    }

    /** Runs an item until it passes or has had [max] attempts; the last attempt counts. */
    private fun runWithRetries(session: Session, item: RunItem, max: Int): Boolean {
        var attempt = 1
        while (true) {
            // Each attempt reruns the whole item, and only the last attempt's records and status
            // are kept. With max 3: fail, fail, pass emits RetryScheduled for attempts 2 and 3,
            // then RetryOutcome passed at 3.
            val (passed, scenarios) = runItem(session, item, attempt, null)
            if (passed || attempt == max) {
                if (max > 1) emit(RetryOutcome(session.id, item.name, status(passed), attempt, max))
                records += scenarios
                count(status(passed))
                return passed
            }
            emit(RetryScheduled(session.id, item.name, ++attempt, max))
        }
    }

    /** One attempt at an item: its scenarios in order, stopping at the first that fails. */
    private fun runItem(session: Session, item: RunItem, attempt: Int, mutation: String?, seenOut: MutableMap<String, MutableSet<Pair<String, String>>>? = null): Pair<Boolean, List<ScenarioRecord>> {
        emit(ScenarioStarted(session.id, ScenarioInfo(item.id, item.name), attempt))
        // Points this session's mock routes at the item's groups before the app launches.
        mockServer?.select(session.id, item.mocks)
        // The app gets the run's --env, plus the mock base URL under this session's path and, on a
        // mutation run, the id of the element to break.
        val env = options.env + listOfNotNull(
            mockServer?.let { "DEVTOOL_MOCK_BASE_URL" to "http://127.0.0.1:${it.port}/${session.id}" },
            mutation?.let { "DEVSCENARIO_MUTATION" to it },
        )
        mockServer?.let { session.device.reverse(it.port) }
        val run = Attempt(session, item, env, profile)
        val records = mutableListOf<ScenarioRecord>()
        // (tries, allowed) of the last step that failed or had retries, reported in
        // ScenarioFinished; a step with 2 retries that passes on its second try gives 2 to 3.
        var deciding = 1 to 1
        var continued = false
        var failed = false
        for (scenario in item.scenarios) {
            val started = System.currentTimeMillis()
            // Once a scenario has failed, the later ones are recorded as skipped without running.
            if (failed) {
                records += ScenarioRecord(scenario.id(), scenario.name(), "skipped", 0, session.device.serial)
                continue
            }
            for (step in scenario.steps()) {
                // "continue" lets the scenario's later steps run after a failure, and command
                // failures are then reported as completions with an error.
                val goOn = step.onFailure() == "continue"
                var tries = 1
                var stepStarted: Long
                var passed: Boolean
                // tries counts attempts, so a step runs at most retries() + 1 times.
                while (true) {
                    stepStarted = System.currentTimeMillis()
                    passed = runStep(run, step.unit(), goOn)
                    if (passed || tries > step.retries()) break
                    tries++
                }
                emit(StepFinished(session.id, item.id, File(step.unit()).nameWithoutExtension,
                    status(passed), System.currentTimeMillis() - stepStarted))
                if (!passed || step.retries() > 0) deciding = tries to step.retries() + 1
                if (!passed) {
                    failed = true
                    // Even with continue, the scenario and the item still count as failed.
                    if (goOn) continued = true else break
                }
            }
            records += ScenarioRecord(scenario.id(), scenario.name(), if (failed) "failed" else "passed", System.currentTimeMillis() - started, session.device.serial)
        }
        // Stop errors are ignored, so log capture and the events still follow.
        run.app?.let { runCatching { session.device.stop(it) } }
        mockServer?.clear(session.id)
        emit(CleanupEvent(session.id, item.id, listOfNotNull("app stopped", mockServer?.let { "mock groups cleared" })))
        // One log file per attempt; WdaDevice returns null, so iOS writes none.
        options.artifactRoot?.let { root ->
            runCatching { session.device.log() }.getOrNull()?.let { log ->
                val file = File(root, "logs/${session.id}-${item.id}-$attempt.txt").apply { parentFile.mkdirs(); writeText(log) }
                emit(LogWritten(session.id, file.path))
            }
        }
        seenOut?.putAll(run.seen)
        run.seen.forEach { (unit, nodes) -> seen.getOrPut(unit) { ConcurrentHashMap.newKeySet() } += nodes.map { it.first } }
        emit(ScenarioFinished(session.id, item.id, item.name, status(!failed), deciding.first, deciding.second,
            System.currentTimeMillis() - run.started, continuedAfterFailure = continued))
        return !failed to records
    }

    /**
     * One break run: caught means the item failed while that element was broken.
     */
    private data class Outcome(val platform: Platform, val device: String, val item: String, val element: String, val caught: Boolean)

    /** --mutate: a baseline run per item on each platform's first device, then one run per break of the elements it saw. */
    private inner class MutationCheck(val config: MutateConfig) {
        /**
         * --mutate's budget is measured from here, so baseline time counts against it.
         */
        val started = System.currentTimeMillis()
        /**
         * Elements to break per (platform, item id), written by the baselines and read by
         * runBreaks.
         */
        val breaks = ConcurrentHashMap<Pair<Platform, String>, List<String>>()
        val outcomes = ConcurrentLinkedQueue<Outcome>()
        /**
         * An optional JSON object whose "elements" and "texts" arrays name ids and texts never to
         * break.
         */
        val ignore = config.ignore?.let { Json.parseToJsonElement(File(it).readText()).jsonObject }
        fun ignored(key: String) = ignore?.get(key)?.jsonArray.orEmpty().map { it.jsonPrimitive.content }.toSet()

        /**
         * Runs, records and counts an item once, with no retries, and keeps the elements it saw as
         * the item's break list.
         */
        fun baseline(session: Session, item: RunItem): Boolean {
            val seenByUnit = HashMap<String, MutableSet<Pair<String, String>>>()
            val (passed, scenarios) = runItem(session, item, 1, null, seenByUnit)
            records += scenarios
            count(status(passed))
            val elements = ignored("elements")
            val texts = ignored("texts")
            // Takes the pairs seen in config.units (all units when empty), drops empty ids, the
            // SDK marker node and ignored ids or texts, then dedupes and sorts the ids and keeps
            // the first maxBreaks.
            breaks[session.device.platform to item.id] = seenByUnit.filterKeys { config.units.isEmpty() || it in config.units }.values.flatten()
                .filter { (id, text) -> id.isNotEmpty() && id != "devscenario.sdk" && id !in elements && text !in texts }
                .map { it.first }.distinct().sorted().take(config.maxBreaks)
            return passed
        }

        /**
         * Platforms run one after another; within a platform, sessions share the (item, element)
         * jobs under SPLIT and otherwise each runs them all.
         */
        fun runBreaks(sessions: List<Session>, items: List<RunItem>) {
            sessions.groupBy { it.device.platform }.forEach { (platform, group) ->
                val jobs = items.flatMap { item -> breaks[platform to item.id].orEmpty().map { item to it } }
                val shared = ConcurrentLinkedQueue(jobs)
                group.map { session ->
                    val queue = if (config.split == SplitMode.SPLIT) shared else ConcurrentLinkedQueue(jobs)
                    thread {
                        while (true) {
                            val (item, element) = queue.poll() ?: break
                            // Checked before each job: once the budget is spent, the session's
                            // remaining jobs are dropped and leave no outcome.
                            if (config.budget != null && System.currentTimeMillis() - started > config.budget) break
                            // Break runs are neither counted nor recorded; only their outcome is
                            // kept.
                            val (passed, _) = runItem(session, item, 1, element)
                            outcomes += Outcome(platform, session.device.serial, item.id, element, !passed)
                        }
                    }
                }.forEach { it.join() }
            }
        }

        /** Writes mutation.json; true when an item scores below --mutate-min-score. */
        fun write(root: String?): Boolean {
            // Scores per platform and item, and per device as well under EACH.
            val scores = outcomes.groupBy { Triple(it.platform, if (config.split == SplitMode.EACH) it.device else null, it.item) }.map { (key, tried) ->
                val caught = tried.count { it.caught }
                MutationScore(key.third, key.first.cliName, key.second, tried.size, caught, caught * 100 / tried.size, tried.filterNot { it.caught }.map { it.element }.sorted())
            }
            root?.let { File(it, "mutation.json").writeText(prettyJson.encodeToString(mapOf("items" to scores))) }
            return config.minScore != null && scores.any { it.score < config.minScore }
        }
    }

    /**
     * Parses the unit afresh on each try; a parse error reports a ParseError failure and fails the
     * step before any command runs.
     */
    private fun runStep(run: Attempt, unit: String, goOn: Boolean): Boolean {
        val commands = try {
            FlowParser.parse(unitFile(unit))
        } catch (e: Exception) {
            emit(CommandFailed(run.session.id, run.item.id, unit, "ParseError", e.message ?: e.toString()))
            return false
        }
        return runCommands(run, File(unit).nameWithoutExtension, commands, goOn)
    }

    /**
     * A function call whose functions/<name>.ds exists runs its commands inline under the caller's
     * unit; any other command goes to runCommand. Without goOn the first failure stops the list,
     * while with it every command runs and failure is still returned.
     */
    private fun runCommands(run: Attempt, unit: String, commands: List<FlowCommand>, goOn: Boolean): Boolean {
        var passed = true
        for (command in commands) {
            val ok = if (command.isFunctionCall) {
                val file = File(base, "functions/${command.name}.ds")
                if (file.isFile) runCommands(run, unit, FlowParser.parse(file), goOn) else runCommand(run, unit, command, goOn)
            } else runCommand(run, unit, command, goOn)
            if (!ok) {
                passed = false
                if (!goOn) break
            }
        }
        return passed
    }

    /**
     * Runs one command, timing its screen, wait and act phases, and never throws: each failure
     * becomes an event and a false result.
     */
    private fun runCommand(run: Attempt, unit: String, command: FlowCommand, goOn: Boolean): Boolean {
        val session = run.session
        val device = session.device
        emit(CommandStarted(session.id, run.item.id, command.text))
        val started = System.currentTimeMillis()
        val phases = linkedMapOf("screen" to 0L, "wait" to 0L, "act" to 0L)
        // Adds the block's time to the phase only when the block returns normally.
        fun <T> phase(name: String, block: () -> T): T {
            val t0 = System.currentTimeMillis()
            return block().also { phases[name] = phases.getValue(name) + System.currentTimeMillis() - t0 }
        }
        // Time spent in waiting before waitFor found its target; above 1000 ms the command gets a
        // slow hint.
        var wasted = 0L
        fun waitFor(target: String): Node {
            // The deadline counts from the command's start, 5000 ms by default; the screen is
            // polled every 200 ms, matching a node's text or id.
            val deadline = started + (options.waitTimeoutMs ?: 5000)
            while (true) {
                val nodes = phase("screen") { screen(run, unit) }
                nodes.firstOrNull { it.text == target || it.id == target }?.let {
                    touched.getOrPut(unit) { ConcurrentHashMap.newKeySet() } += it.id
                    wasted = phases.getValue("wait")
                    return it
                }
                if (System.currentTimeMillis() >= deadline) throw StepFailure("ElementNotFound", "\"$target\" isn't on the screen after ${options.waitTimeoutMs ?: 5000} ms.")
                phase("wait") { Thread.sleep(200) }
            }
        }
        try {
            // Checked only when a command starts, so a command that begins within the limit runs
            // to its end.
            options.timeoutMs?.let { if (started - run.started > it) throw StepFailure("Timeout", "The item ran longer than $it ms.") }
            // @param arguments resolve through the attempt's profile; "use" keeps its argument raw
            // because it names a profile.
            val arg = command.arg?.let { arg ->
                if (!command.param || command.name == "use") arg
                else run.profile?.get(arg) ?: throw StepFailure("MissingParam", "No @$arg in the active profile.")
            }
            when (command.name) {
                "launch" -> {
                    // App id order: the command's argument, --app-id, then the project's app id.
                    val app = arg ?: options.appId ?: project?.appId() ?: throw StepFailure("NoAppId", "No app id: pass --app-id.")
                    run.app = app
                    // Stops the app first so every launch starts it fresh with this attempt's
                    // environment.
                    phase("act") { device.stop(app); device.launch(app, run.env) }
                    checkSdk(run, phase("screen") { device.nodes() })
                }
                "tap" -> waitFor(arg!!).let { node -> phase("act") { device.tap(node) } }
                "input" -> {
                    phase("act") { device.type(arg!!) }
                    // Reads the screen after typing so the unit records what the typing showed.
                    phase("screen") { screen(run, unit) }
                }
                "assert" -> waitFor(arg!!)
                "assertScreenshot" -> assertScreenshot(device, unit, arg!!, phase("screen") { device.screenshot() })
                "use" -> run.profile = project?.profiles()?.get(arg!!.removePrefix("profile."))
                    ?: throw StepFailure("UnknownProfile", "No profile ${arg!!.removePrefix("profile.")}.")
                "tag" -> Unit
                else -> throw StepFailure("UnknownFunction", "No function ${command.name} (functions/${command.name}.ds).")
            }
        } catch (e: Exception) {
            val type = (e as? StepFailure)?.type ?: e.javaClass.simpleName
            val duration = System.currentTimeMillis() - started
            // With continue, a failure is a completion with an error and no screenshot.
            if (goOn) {
                emit(CommandCompleted(session.id, run.item.id, command.text, duration, phases, error = CommandError(type, e.message.orEmpty())))
            } else {
                // Named by session, item and the command's line; when the screenshot fails, the
                // path is null.
                val shot = options.artifactRoot?.let { root ->
                    runCatching { File(root, "failures/${session.id}-${run.item.id}-${command.line}.png").apply { parentFile.mkdirs(); writeBytes(device.screenshot()) }.path }.getOrNull()
                }
                emit(CommandFailed(session.id, run.item.id, command.text, type, e.message.orEmpty(), shot, duration))
            }
            return false
        }
        val duration = System.currentTimeMillis() - started
        val slow = wasted > 1000
        emit(CommandCompleted(session.id, run.item.id, command.text, duration, phases,
            if (slow) mapOf("wastedWaitMs" to wasted) else emptyMap(),
            if (slow) listOf("${command.text} polled ${wasted} ms before its target showed: wait on what shows it first") else emptyList()))
        timings += CommandTiming(unit, command.text, duration, phases)
        // Commands slower than 1500 ms are logged with their phase split even when the run is
        // quiet.
        if (duration > 1500) sink.logAlways("slow: $unit ${command.text} took $duration ms (${phases.entries.joinToString { "${it.key} ${it.value} ms" }})")
        return true
    }

    /** The screen as the engine sees it, recorded as the unit's: with Android's in-app SDK, only the app's own nodes unless cross-app fallback is on. */
    private fun screen(run: Attempt, unit: String): List<Node> {
        val nodes = run.session.device.nodes()
        val ownOnly = run.session.device.platform == Platform.ANDROID && options.androidDriverMode == AndroidDriverMode.IN_APP_SDK && !options.androidCrossAppFallback
        // Records each shown (id, text) under the unit for coverage and mutation breaks.
        return (if (ownOnly) nodes.filter { it.pkg == run.app } else nodes).also { shown -> run.seen.getOrPut(unit) { HashSet() } += shown.map { it.id to it.text } }
    }

    /**
     * Passes when the launched app's screen shows the SDK marker node. Otherwise iOS in-app mode
     * fails, unless auto-fallback warns and goes on; Android in-app mode always fails; other modes
     * pass.
     */
    private fun checkSdk(run: Attempt, nodes: List<Node>) {
        if (nodes.any { it.id == "devscenario.sdk" }) return
        val platform = run.session.device.platform
        val check = wdaUnavailableRemedy as SdkCheck.Enforced
        if (platform == Platform.IOS && check.mode == IosDriverMode.IN_APP_SDK) {
            if (!options.iosAutoFallback) throw StepFailure("SdkMissing", check.remedy)
            emit(StatusMessage("${run.session.device.serial}: the app has no Dev Scenario SDK; going on through WebDriverAgent.", "warning"))
        }
        if (platform == Platform.ANDROID && options.androidDriverMode == AndroidDriverMode.IN_APP_SDK) {
            throw StepFailure("SdkMissing", "The app shows no Dev Scenario SDK: add it, or pass --android-driver-mode uiautomator-shell.")
        }
    }

    /**
     * Compares bytes exactly with screenshots/<platform>/<unit>/<name>.png. Update mode always
     * rewrites it, run mode saves a missing one, and other modes fail when it is missing; every
     * file written is tallied for the closing message.
     */
    private fun assertScreenshot(device: Device, unit: String, name: String, shot: ByteArray) {
        val file = File(base, "screenshots/${device.platform.cliName}/$unit/$name.png")
        when {
            options.runMode == RunMode.UPDATE_SNAPSHOTS || (!file.exists() && options.runMode == RunMode.RUN) -> {
                file.parentFile.mkdirs()
                file.writeBytes(shot)
                saved.getValue(device.platform).add(file)
            }
            !file.exists() -> throw StepFailure("ScreenshotMissing", "No saved picture ${file.path}; in CI none is saved: run with --update-screenshots.")
            !file.readBytes().contentEquals(shot) -> throw StepFailure("ScreenshotMismatch", "The screen differs from ${file.path}.")
        }
    }

    private fun writeArtifacts(root: File, input: File, startedAt: Instant, exitCode: Int) {
        // The source label is --scenario, else the named or only suite, else the input's file
        // name.
        val source = options.scenario ?: project?.let { p -> options.suiteName ?: p.suites().singleOrNull()?.name() } ?: input.name
        val revision = readRevision(input.absoluteFile.let { if (it.isDirectory) it else it.parentFile })
        val run = RunFile(options.runId, input.absolutePath, source, startedAt.toString(), revision, exitCode, records.toList())
        File(root, "run.json").writeText(prettyJson.encodeToString(RunFile.serializer(), run))
        // coverage.json lists each seen unit's sorted element ids next to the ids that waitFor
        // touched in it.
        if (options.coverage) {
            val units = seen.keys.sorted().associateWith { unit ->
                mapOf("elements" to seen.getValue(unit).sorted(), "touched" to touched[unit].orEmpty().sorted())
            }
            File(root, "coverage.json").writeText(prettyJson.encodeToString(mapOf("units" to units)))
        }
    }
}

private val prettyJson = Json { prettyPrint = true }

/** The branch and commit of the git work tree that holds [folder]; empty outside one. */
fun readRevision(folder: File): Revision {
    // Any git failure yields null instead of an error.
    fun git(vararg args: String) = runCatching { String(Devices.exec(listOf("git", "-C", folder.path) + args)).trim() }.getOrNull()
    return Revision(git("rev-parse", "--abbrev-ref", "HEAD"), git("rev-parse", "HEAD"))
}
