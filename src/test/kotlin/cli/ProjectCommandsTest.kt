/*
 * Tests the suites and screenshots project commands on a fresh copy of the example shop project,
 * collecting what they print into lists. Exit code 0 means nothing was found to report, and 1
 * means the command listed problems. A folder with no project throws instead of returning a code.
 */
package cli

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import java.io.File

class ProjectCommandsTest {
    @TempDir
    lateinit var temp: File

    /**
     * copyRecursively returns a Boolean, so let hands back the copied folder instead. Each test
     * has its own temp folder, so the copy always starts fresh.
     */
    private fun shop(): File = File("examples/shop").copyRecursively(File(temp, "shop")).let { File(temp, "shop") }

    @Test
    fun `suites check names what is in no suite`() {
        val project = shop()
        val out = mutableListOf<String>()
        assertEquals(0, SuitesCommand(out::add, out::add).run(arrayOf("suites", "check", project.path)))
        assertEquals("smoke: 4 items", out.first())
        // After this rewrite, smoke counts only login, because the gone id matches nothing. The
        // three items left outside every suite are then listed by kind, and check exits 1.
        File(project, "suites.json").writeText("""[{"name": "smoke", "items": [{"kind": "scenario", "id": "login"}, {"kind": "scenario", "id": "gone"}]}]""")
        out.clear()
        assertEquals(1, SuitesCommand(out::add, out::add).run(arrayOf("suites", "check", project.path)))
        assertEquals(listOf("smoke: 1 items", "3 not in any suite:", "  scenario Greeting", "  scenario Pay", "  chain Log in, then pay"), out)
        assertThrows<CliException> { SuitesCommand().run(arrayOf("suites", "check", temp.path)) }
    }

    @Test
    fun `screenshots unused finds and deletes pictures no step checks`() {
        val project = shop()
        val gone = File(project, "screenshots/android/removed/old.png").apply { parentFile.mkdirs(); writeText("x") }
        val unchecked = File(project, "screenshots/ios/login/other.png").apply { parentFile.mkdirs(); writeText("x") }
        val viaFunction = File(project, "screenshots/ios/pay/paid.png").apply { parentFile.mkdirs(); writeText("x") }
        // Checking paid from a function file counts as using that picture, so only old and other
        // are reported.
        File(project, "functions/checkout.ds").appendText("assertScreenshot(paid)\n")
        val out = mutableListOf<String>()
        val err = mutableListOf<String>()
        assertEquals(1, ScreenshotsCommand(out::add, err::add).run(arrayOf("screenshots", "unused", project.path)))
        // Each unused picture prints its name, then its project-relative path on an indented line.
        assertEquals(listOf("old", "  screenshots/android/removed/old.png", "other", "  screenshots/ios/login/other.png"), out)
        assertEquals(0, ScreenshotsCommand(out::add, err::add).run(arrayOf("screenshots", "unused", project.path, "--delete")))
        // With --delete the same pictures are removed and the exit code becomes 0.
        assertFalse(gone.exists() || unchecked.exists())
        assertTrue(viaFunction.exists())

        // An unterminated string makes the login unit unreadable. The command warns with the file
        // and line and keeps going, and it still exits 1 for the remaining pictures.
        File(project, "units/login.ds").appendText("tap(\"unclosed)\n")
        err.clear()
        assertEquals(1, ScreenshotsCommand(out::add, err::add).run(arrayOf("screenshots", "unused", project.path)))
        assertTrue(err.first().startsWith("warning: can't read unit login: "), err.first())
        assertTrue(err.first().endsWith("login.ds:7: unterminated string"), err.first())
    }
}
