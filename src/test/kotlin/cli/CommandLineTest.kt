/*
 * Checks the command-line front end without any devices. It covers --help printing the usage text,
 * bad or clashing run options raising usage errors, options reaching the parsed run options,
 * durations parsing, secrets being masked, and an event line being rendered for the console.
 */
package cli

import ge.devtool.app.storage.SecretRedaction
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.io.ByteArrayOutputStream
import java.io.PrintStream

class CommandLineTest {
    /**
     * Parses a run command that must fail, requires the failure to ask for the usage text, and
     * returns its message so the test can match it.
     */
    private fun usageError(vararg args: String) =
        assertThrows<CliException> { CommandLineParser.parseCommand(arrayOf("run", *args)) }.also { assertTrue(it.showUsage()) }.message!!

    @Test
    fun `help prints the usage with the Zephyr footer`() {
        val out = ByteArrayOutputStream()
        val old = System.out
        // Standard output is swapped for a buffer so that main's printing can be read. The finally
        // block restores it even if main throws.
        System.setOut(PrintStream(out, true))
        try { main(arrayOf("--help")) } finally { System.setOut(old) }
        assertTrue(out.toString().startsWith("Usage:") && out.toString().contains("devscenario zephyr check checks the settings"))
    }

    @Test
    fun `bad and conflicting options are usage errors`() {
        assertTrue(usageError("--retries", "x").startsWith("--retries requires"))
        assertTrue(usageError("--device", "A", "--devices", "B,C").contains("--device cannot be combined with --devices"))
        assertTrue(usageError("--preset", "p", "--scenario", "s").contains("can't be combined with --scenario"))
        assertTrue(usageError("--mutate", "--coverage").startsWith("--coverage can't be combined"))
        assertTrue(usageError("--mutate", "--retries", "2").contains("--retries can't be combined"))
        assertEquals("Unknown option: --bogus", usageError("--bogus"))
        assertTrue(usageError("--mutate-budget", "soon").contains("duration"))
        // --zephyr given without its companion option is refused, and the message mentions
        // --artifact-root.
        assertTrue(usageError("--zephyr").contains("--artifact-root"))
    }

    @Test
    fun `options land in the run options`() {
        val parsed = CommandLineParser.parseCommand(arrayOf("run", "flows", "--devices", "a,b", "--shard-all", "--retries", "2",
            "--android-driver-mode", "ws", "--zephyr", "--zephyr-cycle", "SHOP=SHOP-R1", "--artifact-root", "out"))
        val options = parsed.options
        assertEquals("flows", options.projectPath)
        // --shard-all turns into ShardType.ALL in the shard mode.
        assertEquals(ShardMode(ShardType.ALL, 2), options.shard)
        // Giving --retries marks the count as explicit, which sets it apart from a default.
        assertEquals(ExecutionPolicy(retries = 2, retriesExplicit = true), options.executionPolicy)
        assertEquals(listOf("SHOP=SHOP-R1"), parsed.zephyr!!.cycles)
        // The second argument is the CI environment value: "1" switches the run mode to CI, and
        // "false" keeps RUN.
        assertEquals(RunMode.CI, CommandLineParser.applyCiEnvironment(options, "1").runMode)
        assertEquals(RunMode.RUN, CommandLineParser.applyCiEnvironment(options, "false").runMode)
    }

    @Test
    fun `durations and secrets`() {
        assertEquals(90_000L, MutateConfig.parseDuration("90s"))
        assertEquals(3_600_000L, MutateConfig.parseDuration("1h"))
        // A day suffix is not accepted, so parseDuration returns null. Seconds and hours become
        // milliseconds: 90s is 90 000 and 1h is 3 600 000.
        assertNull(MutateConfig.parseDuration("1d"))
        assertEquals("Bearer *** url?token=***&x=1", SecretRedaction.redact("Bearer abc.def url?token=s3cr3t&x=1"))
        assertEquals("the token: lists", SecretRedaction.redact("the token: lists"))
    }

    @Test
    fun `an event line renders as a console line and other lines pass through`() {
        val lines = mutableListOf<String>()
        val renderer = EventRenderer { lines += it }
        renderer.renderLine("""{"type":"CommandFailed","sessionId":"s","scenarioId":"x","label":"tap(Pay)","errorType":"NotFound","errorMessage":"no Pay"}""")
        renderer.renderLine("plain text")
        // A CommandFailed event becomes an indented cross followed by the label, error type and
        // message. Text that doesn't parse as an event passes through unchanged.
        assertEquals(listOf("  ✗ tap(Pay)  NotFound: no Pay", "plain text"), lines)
    }
}
