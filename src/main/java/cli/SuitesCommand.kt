/*
 * Runs the suites check command. run checks the subcommand and the project folder, then opens the
 * project model. checkSuites prints each suite's item count and lists on stderr every scenario and
 * chain that SuiteAnalyzer finds in no suite. It returns 0 when everything is assigned and 1
 * otherwise, while bad arguments throw CliException.
 */
package cli

import java.io.File

class SuitesCommand(
    private val stdout: (String) -> Unit = ::println,
    private val stderr: (String) -> Unit = System.err::println,
) {
    fun run(args: Array<String>): Int {
        if (args.getOrNull(1) != "check") {
            throw CliException("Unknown or missing suites command: use suites check [project folder].")
        }

        // Only args[2] is read as the folder, and it defaults to the current folder.
        val folder = args.getOrNull(2) ?: "."
        val file = File(folder)
        if (!ProjectLocator.isProjectFolder(file)) throw CliException("Not a Dev Scenario project folder: ${file.absolutePath}")

        return checkSuites(ProjectLocator.open(file).model())
    }

    fun checkSuites(project: ProjectModel): Int {
        for (suite in project.suites()) {
            // Counts come from SuiteAnalyzer.itemsOf, which is given the whole project along with
            // the suite.
            stdout("${suite.name()}: ${SuiteAnalyzer.itemsOf(suite, project).size} items")
        }
        val unassigned = SuiteAnalyzer.unassigned(project)
        if (unassigned.isEmpty()) {
            stdout("Every scenario and chain is in a suite.")
            return 0
        }
        stderr("${unassigned.size} not in any suite:")
        for (item in unassigned) {
            // The name is found by matching the id in the project's scenario or chain list, and
            // the when covers every ItemKind without an else branch.
            val title = when (item.kind()) {
                ItemKind.SCENARIO -> project.scenarios()
                    .firstOrNull { it.id() == item.id() }?.name()?.let { "scenario $it" }
                ItemKind.CHAIN -> project.chains()
                    .firstOrNull { it.id() == item.id() }?.name()?.let { "chain $it" }
            }
            stderr("  $title")
        }
        return 1
    }
}
