/*
 * Drives whole run commands end to end. Each run parses the arguments, applies a CI value, sends
 * events into the lines list through a redacting sink, executes, and returns the exit code that
 * the summary decides. Tests decode the collected lines back into events and read the artifacts
 * written under --artifact-root, so they need the stubs on PATH and the stubs/wda service running.
 */
package cli

import ge.devtool.app.model.wireJson
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import java.io.File

/** Runs as Main joins the parts, against the stand-in devices of stubs/ (on PATH, stubs/wda running). */
class RunTest {
    @TempDir
    lateinit var temp: File
    /**
     * Shared by every run; run clears it first, so each check sees only the lines of the latest
     * run.
     */
    private val lines = mutableListOf<String>()

    /**
     * Lines that don't decode as a RunEvent are dropped instead of failing the test.
     */
    private fun events() = lines.mapNotNull { runCatching { wireJson.decodeFromString(RunEvent.serializer(), it) }.getOrNull() }

    private fun run(vararg args: String, ci: String? = null): Int {
        lines.clear()
        val parsed = CommandLineParser.parseCommand(arrayOf("run", *args))
        // The CI value is applied after parsing, the same way the parser's applyCiEnvironment
        // handles it elsewhere.
        val resolved = parsed.copy(options = CommandLineParser.applyCiEnvironment(parsed.options, ci))
        val options = resolved.options
        val events = LineBroadcaster { lines += it }
        // Everything the sink emits reaches lines through the broadcaster's emit.
        val sink = RedactingSink(options.pretty, events::emit) {}
        val result = CliCommandRequest(options.wdaUrl, options.wdaTimeoutMs, options.wdaStrict,
            SdkCheck.Enforced(options.iosDriverMode, "add the SDK"), sink, SavedFiles.Companion::announce).execute(options, events)
        // The summary decides the exit code: 0 when the run passed and 1 when something failed.
        return RunSummary.finish(result, resolved, sink::log)
    }

    /**
     * Copied on first use within each test, so edits to the shop's files stay inside that test.
     */
    private val shop by lazy { File(temp, "shop").also { File("examples/shop").copyRecursively(it) }.path }

    private fun flow(name: String, text: String) = File(temp, "flows/$name").apply { parentFile.mkdirs(); writeText(text) }

    private fun json(file: File) = Json.parseToJsonElement(file.readText()).jsonObject

    @Test
    fun `a project folder's suite passes on Android and leaves its artifacts`() {
        val out = File(temp, "out")
        assertEquals(0, run(shop, "--artifact-root", out.path))
        val kinds = events().map { it::class.simpleName }.toSet()
        assertTrue(kinds.containsAll(setOf("RunStarted", "SessionStarted", "CommandCompleted", "StepFinished", "ScenarioFinished", "CleanupEvent", "LogWritten", "RunCompleted")), "$kinds")
        // run.json has one entry per scenario run, in order, so an id such as login or pay can
        // appear twice.
        assertEquals(listOf("login", "greet", "pay", "login", "pay"), json(File(out, "run.json"))["scenarios"]!!.jsonArray.map { it.jsonObject["id"]!!.jsonPrimitive.content })
        // events.jsonl holds exactly the lines the run emitted, in the same order.
        assertEquals(lines, File(out, "events.jsonl").readLines())
        assertThrows<CliException> { run(shop, "--profile", "nope") }
        assertThrows<CliException> { run(shop, "--suite", "nope") }
    }

    @Test
    fun `a failing item is retried, and fail-fast skips what is left`() {
        flow("a.ds", "launch(com.example.shop)\nassert(Nothing)\n")
        flow("b.ds", "launch(com.example.shop)\ntap(user)\ninput(\"bob smith\")\nassert(\"bob smith\")\n")
        // With --retries 1, the failing a.ds runs twice, giving two CommandFailed events and one
        // RetryOutcome. --fail-fast then skips b, whose ScenarioFinished has attempt 0.
        assertEquals(1, run("$temp/flows", "--wait-timeout-ms", "300", "--retries", "1", "--fail-fast"))
        assertEquals(2, events().filterIsInstance<CommandFailed>().size)
        assertEquals(RetryOutcome("android-1", "a.ds", StepStatus.FAILED, 2, 2), events().filterIsInstance<RetryOutcome>().single())
        val skipped = events().filterIsInstance<ScenarioFinished>().last()
        assertEquals(Triple("b", 0, "fail-fast"), Triple(skipped.scenarioId, skipped.attempt, skipped.skipReason))
        // b.ds passes on its own, which shows its earlier skip came only from fail-fast.
        assertEquals(0, run("$temp/flows/b.ds"))
    }

    @Test
    fun `a step that continues after failing, and a chain that stops at one`() {
        val project = File(shop, "devscenario.json")
        // Renaming the login step's parameter makes it fail with MissingParam. The continue
        // setting lets the scenario go on after that, and the next scenario is then skipped.
        project.writeText(project.readText().replace("""{"unit": "login"}]""", """{"unit": "login", "onFailure": "continue"}]""").replace("\"user\": \"alice\"", "\"none\": \"x\""))
        assertEquals(1, run(shop, "--scenario", "buy", "--artifact-root", "$temp/out"))
        assertTrue(events().filterIsInstance<CommandCompleted>().any { it.error?.type == "MissingParam" })
        assertTrue(events().filterIsInstance<ScenarioFinished>().single().continuedAfterFailure)
        assertEquals(listOf("failed", "skipped"), json(File(temp, "out/run.json"))["scenarios"]!!.jsonArray.map { it.jsonObject["status"]!!.jsonPrimitive.content })
    }

    @Test
    fun `devices share or repeat the items, across platforms and presets`() {
        assertEquals(0, run(shop, "--devices", "emulator-5554,emulator-5556"))
        assertEquals(4, events().filterIsInstance<ScenarioStarted>().size)
        assertEquals(0, run(shop, "--devices", "emulator-5554,emulator-5556", "--shard-all"))
        // By default two devices share the four items, giving 4 starts; with --shard-all each
        // device runs all of them, giving 8.
        assertEquals(8, events().filterIsInstance<ScenarioStarted>().size)
        assertEquals(0, run(shop, "--platform", "both", "--scenario", "login"))
        assertEquals(listOf("android", "ios"), events().filterIsInstance<SessionStarted>().map { it.session.platform })
        assertEquals(0, run(shop, "--preset", "nightly"))
        assertEquals(setOf("emulator-5554", "SIM-1"), events().filterIsInstance<SessionStarted>().map { it.session.device!!.id }.toSet())
        // An unknown device id fails with IllegalStateException, not with a CliException.
        assertThrows<IllegalStateException> { run(shop, "--device", "emulator-9999") }
    }

    @Test
    fun `the iOS in-app SDK mode fails with the remedy or falls back`() {
        val file = flow("open.ds", "launch(com.example.shop)\nassert(Shop)\n").path
        // With fallback off, the missing SDK fails the step with the remedy text given to
        // SdkCheck.Enforced. With fallback left on, the run passes after one warning.
        assertEquals(1, run(file, "--platform", "ios", "--ios-driver-mode", "in-app-sdk", "--ios-auto-fallback", "off"))
        assertEquals("add the SDK", events().filterIsInstance<CommandFailed>().single().errorMessage)
        assertEquals(0, run(file, "--platform", "ios", "--ios-driver-mode", "in-app-sdk"))
        assertEquals("warning", events().filterIsInstance<StatusMessage>().single().level)
    }

    @Test
    fun `saved screenshots are compared, updated, and required in CI`() {
        // A one-byte picture can't match the captured screen, so the comparison fails.
        File(shop, "screenshots/android/login/home.png").writeBytes(byteArrayOf(1))
        assertEquals(1, run(shop, "--scenario", "login"))
        assertEquals("ScreenshotMismatch", events().filterIsInstance<CommandFailed>().single().errorType)
        assertEquals(0, run(shop, "--scenario", "login", "--update-screenshots"))
        // In CI a saved picture must exist: the run passes with the updated one and fails once the
        // folder is deleted.
        assertEquals(0, run(shop, "--scenario", "login", ci = "1"))
        File(shop, "screenshots").deleteRecursively()
        assertEquals(1, run(shop, "--scenario", "login", ci = "1"))
    }

    @Test
    fun `mocks answer the app, and coverage names each unit's elements`() {
        assertEquals(0, run(shop, "--scenario", "greet", "--coverage", "--artifact-root", "$temp/out"))
        val greet = json(File(temp, "out/coverage.json"))["units"]!!.jsonObject["greet"]!!.jsonObject
        // touched lists the elements the scenario used, and elements lists all of the unit's
        // elements; both come out in alphabetical order.
        assertEquals("[\"greeting\",\"signin\"]", greet["touched"].toString())
        assertEquals("[\"cart\",\"greeting\",\"signin\",\"title\",\"user\"]", greet["elements"].toString())
        // Without mocks the same scenario fails within the short wait.
        assertEquals(1, run(shop, "--scenario", "greet", "--no-mocks", "--wait-timeout-ms", "300"))
        File(shop, "mocks/happy").deleteRecursively()
        // Once its mock folder is deleted, the scenario can't run and throws a CliException.
        assertThrows<CliException> { run(shop, "--scenario", "greet") }
    }

    @Test
    fun `mutation scores each flow by the breaks it catches`() {
        val out = File(temp, "out")
        // Joins the single item's breaks, caught and survived values into one string for
        // comparison.
        fun score() = json(File(out, "mutation.json"))["items"]!!.jsonArray.single().jsonObject.let { "${it["breaks"]} ${it["caught"]} ${it["survived"]}" }
        val weak = flow("weak.ds", "launch(com.example.shop)\nassert(Shop)\n").path
        assertEquals(1, run(weak, "--mutate", "--mutate-min-score", "100", "--wait-timeout-ms", "300", "--artifact-root", out.path))
        // The weak flow only asserts Shop: it catches 1 of its 3 breaks, signin and user survive,
        // and the minimum score of 100 fails the run.
        assertEquals("3 1 [\"signin\",\"user\"]", score())
        val strict = flow("strict.ds", "launch(com.example.shop)\nassert(Shop)\nassert(user)\nassert(signin)\n").path
        assertEquals(0, run(strict, "--mutate", "--mutate-max", "1", "--mutate-min-score", "100", "--wait-timeout-ms", "300", "--artifact-root", out.path))
        // Asserting user and signin as well catches the one break allowed by --mutate-max 1, which
        // meets the minimum.
        assertEquals("1 1 []", score())
        assertEquals(0, run(shop, "--scenario", "login", "--mutate", "--mutate-units", "open", "--wait-timeout-ms", "300", "--artifact-root", out.path))
        // With --mutate-units open, both of the breaks are caught.
        assertEquals("2 2 []", score())
    }

    @Test
    fun `Zephyr gets each linked result once per cycle, named by the template`() {
        val out = File(temp, "out")
        // nanoTime makes the cycle name new to this test run, so no cycle with that name exists
        // before the push.
        val name = "{project} {module} {branch} {source} {date} ${System.nanoTime()}"
        assertEquals(0, run(shop, "--scenario", "login", "--artifact-root", out.path, "--zephyr", "--zephyr-cycle-name", name))
        // The cycle number is removed from the text, so the check doesn't depend on which key the
        // server assigned.
        assertEquals("[\"SHOP-T1\"]", json(File(out, "zephyr-push.json"))["sent"].toString().replace(Regex(" Pass in SHOP-R\\d+"), ""))
        val lines = mutableListOf<String>()
        val zephyr = ZephyrCommand(lines::add, lines::add)
        // Pushing the same artifacts into the same named cycle sends nothing again and reports the
        // result as already sent.
        assertEquals(0, zephyr.run(arrayOf("zephyr", "push", out.path, "--zephyr-cycle-name", name, "--pretty")))
        assertTrue(lines.single().startsWith("alreadySent: SHOP-T1 Pass in SHOP-R"))
        // The template is filled with project SHOP, module shop, an empty branch, source login and
        // today's UTC date. The empty branch leaves two spaces between shop and login.
        val cycle = name.replace("{project} {module} {branch} {source} {date}", "SHOP shop  login ${java.time.LocalDate.now(java.time.ZoneOffset.UTC)}")
        // Lists SHOP's first page of cycles from the local server to confirm the cycle with the
        // filled name was created.
        assertTrue(ge.devtool.app.testmanagement.api.ZephyrScaleClient("http://127.0.0.1:8300", "stub-token").listCyclesIn("SHOP", 0).any { it.name == cycle })
        lines.clear()
        assertEquals(0, zephyr.run(arrayOf("zephyr", "push", out.path, "--zephyr-cycle", "SHOP=SHOP-R1", "--zephyr-dry-run")))
        // A fixed cycle with --zephyr-dry-run names where the result would go and sends nothing.
        assertEquals("would send SHOP-T1 Pass to SHOP-R1 (dry run)", lines.first())
        assertEquals(0, zephyr.run(arrayOf("zephyr", "check", "--project", shop)))
        // check ends with SHOP's execution status names.
        assertEquals("SHOP: Pass, Fail, Not Executed, Blocked", lines.last())
    }
}
