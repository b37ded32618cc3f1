/*
 * Turns flow files into commands and finds which saved screenshots those commands still check.
 * FlowParser reads a file line by line, matches each kept line to name(arg), and sorts the
 * argument into absent, quoted, an @ parameter or bare text. Its errors name the file path and the
 * 1-based line. ScreenshotScanner walks screenshots/PLATFORM/UNIT/NAME.png and parses each unit
 * once, caching the result per unit. It follows function calls into functions/NAME.ds to gather
 * the names that assertScreenshot checks, and yields one SavedPicture per file, which delete can
 * later remove.
 */
package cli

import java.io.File

/** One line of a flow file: `name(arg)`; [param] marks an `@key` argument. */
data class FlowCommand(val name: String, val arg: String?, val param: Boolean, val line: Int, val text: String) {
    /**
     * Any name outside the builtins counts as a call to a function file, and the scanner follows
     * it into functions/NAME.ds.
     */
    val isFunctionCall: Boolean get() = name !in FlowParser.builtins
}

class FlowParseException(message: String) : RuntimeException(message)

/** Reads .ds flow files: one command a line, blank and `#` lines skipped. */
object FlowParser {
    val builtins = setOf("launch", "tap", "input", "assert", "assertScreenshot", "use", "tag")
    /**
     * The outer parentheses must end the line, and the inner group keeps everything between the
     * first ( and the last ), so tap(a(b)) has the argument a(b).
     */
    private val commandLine = Regex("""([A-Za-z_][\w.]*)\((.*)\)""")

    fun parse(file: File): List<FlowCommand> = file.readLines().mapIndexedNotNull { index, raw ->
        val text = raw.trim()
        // The dropped line still advances index, so reported line numbers match the file.
        if (text.isEmpty() || text.startsWith("#")) return@mapIndexedNotNull null
        val where = "${file.path}:${index + 1}"
        val match = commandLine.matchEntire(text) ?: throw FlowParseException("$where: not a command: $text")
        val name = match.groupValues[1]
        val inside = match.groupValues[2].trim()
        val command = when {
            inside.isEmpty() -> FlowCommand(name, null, false, index + 1, text)
            // Quotes are stripped with no escape handling, so "a"b" keeps a"b. The length check
            // stops a lone quote from counting as both ends.
            inside.length >= 2 && inside.startsWith('"') && inside.endsWith('"') ->
                FlowCommand(name, inside.substring(1, inside.length - 1), false, index + 1, text)
            inside.startsWith('"') -> throw FlowParseException("$where: unterminated string")
            // assert(@user) gives arg user with param set.
            inside.startsWith('@') -> FlowCommand(name, inside.substring(1), true, index + 1, text)
            else -> FlowCommand(name, inside, false, index + 1, text)
        }
        val needsArg = name in setOf("tap", "input", "assert", "assertScreenshot", "use", "tag")
        // isNullOrEmpty also rejects "" and a bare @, whose arguments come out empty.
        if (needsArg && command.arg.isNullOrEmpty()) throw FlowParseException("$where: $name needs an argument")
        // Function calls must have empty parentheses; a non-builtin name with any argument is
        // reported as unknown.
        if (command.isFunctionCall && command.arg != null) throw FlowParseException("$where: unknown command $name")
        command
    }
}

object ScreenshotScanner {
    /** Every saved picture of the project, each told used or unused; a unit that can't be read is warned about and its pictures kept. */
    fun scan(project: File, warn: (String, Throwable?) -> Unit): List<SavedPicture> {
        val root = File(project, "screenshots")
        // A unit maps to null when it couldn't be read. The key is still present, so that unit is
        // neither parsed nor warned about a second time.
        val checkedByUnit = HashMap<String, Set<String>?>()
        val pictures = root.walkTopDown().filter { it.isFile && it.extension == "png" }.sortedBy { it.path }
        return pictures.mapNotNull { file ->
            val parts = file.relativeTo(root).invariantSeparatorsPath.split("/")
            // Only files exactly three levels down (platform/unit/name.png) count; the rest are
            // left out of the result.
            if (parts.size != 3) return@mapNotNull null
            val unit = parts[1]
            val unitFile = File(project, "units/$unit.ds")
            if (unitFile.isFile && unit !in checkedByUnit) {
                checkedByUnit[unit] = runCatching { checkedNames(project, unitFile, HashSet()) }
                    .onFailure { warn("can't read unit $unit", it) }.getOrNull()
            }
            // A unit that failed to parse gives null here and falls back to unitFile.isFile, which
            // is true, so its pictures count as checked and are kept.
            val checked = checkedByUnit[unit]?.contains(file.nameWithoutExtension) ?: unitFile.isFile
            SavedPicture(file.nameWithoutExtension, SavedPicture.Location(parts[0], unit, file), !unitFile.isFile, checked)
        }.toList()
    }

    /** Deletes the pictures; returns a message for each one that couldn't be deleted. */
    fun delete(project: File, pictures: List<SavedPicture>): List<String> = pictures.mapNotNull {
        val file = it.location().file()
        if (file.delete()) null else "couldn't delete ${file.relativeTo(project).path}"
    }

    /**
     * visited.add is false for a function already seen, so each function is read once per unit and
     * recursive calls can't loop. A missing function file adds nothing.
     */
    private fun checkedNames(project: File, file: File, visited: MutableSet<String>): Set<String> =
        FlowParser.parse(file).flatMap { command ->
            when {
                command.name == "assertScreenshot" -> listOfNotNull(command.arg)
                command.isFunctionCall && visited.add(command.name) ->
                    File(project, "functions/${command.name}.ds").takeIf { it.isFile }?.let { checkedNames(project, it, visited) }.orEmpty()
                else -> emptyList()
            }
        }.toSet()
}
