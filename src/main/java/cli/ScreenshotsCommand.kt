/*
 * Runs the screenshots unused command. run parses the arguments and checks the project folder,
 * then hands off to scanUnused. scanUnused asks ScreenshotScanner for saved pictures, lists the
 * unused ones grouped by name and deletes them only when --delete is given. All output goes
 * through the injected stdout and stderr functions, so callers can capture it. Argument errors
 * throw CliException through fail, and every other outcome is exit code 0 or 1.
 */
package cli

import java.io.File

class ScreenshotsCommand(
    private val stdout: (String) -> Unit = ::println,
    private val stderr: (String) -> Unit = System.err::println,
) {
    /**
     * args[0] is the command word, so args[1] must be "unused". Returns the exit code; bad arguments
     * throw CliException instead.
     */
    fun run(args: Array<String>): Int {
        if (args.getOrNull(1) != "unused") {
            fail("Unknown or missing screenshots command: use screenshots unused [project folder] [--delete].")
        }
        // Help is checked before any other option, so "unused --bogus -h" still prints usage and
        // returns 0.
        if (args.drop(2).any { it == "-h" || it == "--help" }) {
            stdout("Usage: devscenario screenshots unused [project folder] [--delete]")
            return 0
        }

        var folder: String? = null
        var delete = false
        for (arg in args.drop(2)) {
            when {
                arg == "--delete" -> delete = true
                arg.startsWith("-") -> fail("Unknown option for screenshots unused: $arg")
                // The first non-option argument becomes the folder, and a second one fails.
                folder == null -> folder = arg
                else -> fail("screenshots unused takes one project folder: screenshots unused [project folder] [--delete].")
            }
        }

        val file = File(folder ?: ".")
        if (!ProjectLocator.isProjectFolder(file)) fail("Not a Dev Scenario project folder: ${file.absolutePath}")
        return scanUnused(file, delete)
    }

    fun scanUnused(file: File, delete: Boolean): Int {
        var warned = false
        // Problems found while scanning are reported as warnings and make the check fail.
        val pictures = ScreenshotScanner.scan(file) { message, error ->
            warned = true
            val detail = error?.message?.let { ": $it" } ?: ""
            stderr("warning: $message$detail")
        }
        val unused = pictures.filter { it.isUnused() }
        if (unused.isEmpty()) {
            // With nothing unused, any scan warning still gives 1, because some units could not be
            // checked.
            if (warned) {
                stderr("Couldn't check every unit: fix the files above, then check again.")
                return 1
            }
            stdout("No unused saved pictures.")
            return 0
        }

        printUnusedByName(file, unused)
        if (!delete) {
            stderr("${unused.size} saved ${pictureNoun(unused.size)} no assertScreenshot step uses; delete them with --delete.")
            return 1
        }
        val failed = ScreenshotScanner.delete(file, unused)
        failed.forEach { stderr(it) }
        // Each returned message counts as one picture left in place, so 5 unused with 2 messages
        // reports 3 deleted.
        val deleted = unused.size - failed.size
        stdout("Deleted $deleted unused saved ${pictureNoun(deleted)}.")
        return if (failed.isEmpty()) 0 else 1
    }

    private fun printUnusedByName(file: File, pictures: List<SavedPicture>) {
        // A linked map keeps names in first-seen order, so groups print in scan order.
        val byName = linkedMapOf<String, MutableList<SavedPicture>>()
        for (picture in pictures) byName.getOrPut(picture.name()) { mutableListOf() }.add(picture)
        for ((name, group) in byName) {
            stdout(name)
            // Paths are relative to the project folder and use forward slashes on every platform.
            for (picture in group) stdout("  " + picture.location().file().relativeTo(file).invariantSeparatorsPath)
        }
    }

    private fun pictureNoun(n: Int): String = if (n == 1) "picture" else "pictures"

    private fun fail(message: String): Nothing {
        throw CliException(message)
    }
}
