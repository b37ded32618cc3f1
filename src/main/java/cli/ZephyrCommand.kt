/*
 * Sends test results to Zephyr Scale and checks the setup for doing so. run parses the zephyr
 * subcommand with the same ZephyrArgParser the run command uses, then calls push or check. push
 * reads run.json under the artifact root and maps each scenario linked to a case onto an execution
 * status. It resolves one cycle per Jira project and records sent pairs in a ledger file, so a
 * repeated push skips them. check confirms settings, token, projects and statuses. Both read
 * test-management.json from the project folder and the token from DS_ZEPHYR_TOKEN.
 */
package cli

import ge.devtool.app.testmanagement.api.TestManagementClient
import ge.devtool.app.testmanagement.api.ZephyrScaleClient
import ge.devtool.app.testmanagement.model.TestManagementSettings
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.io.File

/** `zephyr push` and `zephyr check`; push also reports for `run --zephyr`. */
class ZephyrCommand(
    private val stdout: (String) -> Unit = ::println,
    private val stderr: (String) -> Unit = System.err::println,
) {
    private val usage = "use zephyr push <artifact-root> [--project DIR] [options] or zephyr check [--project DIR]."

    fun run(args: Array<String>): Int {
        val parser = ZephyrArgParser()
        // The first two tokens are the command and its subcommand, so option parsing starts after
        // them.
        val rest = parser.parseZephyrArgs(args.drop(2).toTypedArray())
        var project: String? = null
        var root: String? = null
        var pretty = false
        var index = 0
        while (index < rest.size) {
            when (val arg = rest[index]) {
                "--project" -> project = rest.getOrNull(++index) ?: throw CliErrors.usageError("Missing value for --project.")
                "--pretty" -> pretty = true
                else -> if (arg.startsWith("-") || root != null) throw CliErrors.usageError("Unexpected $arg: $usage") else root = arg
            }
            index++
        }
        return when (args.getOrNull(1)) {
            "push" -> push(parser.config(root ?: throw CliErrors.usageError("zephyr push needs the artifact root: $usage"), project), pretty)
            "check" -> if (root == null) check(File(project ?: ".")) else throw CliErrors.usageError("Unexpected $root: $usage")
            else -> throw CliErrors.usageError("Unknown or missing zephyr command: $usage")
        }
    }

    private fun settings(folder: File): FoundSettings? = File(folder, "test-management.json").takeIf { it.isFile }?.let {
        // ignoreUnknownKeys lets the file hold fields that TestManagementSettings doesn't declare.
        FoundSettings(Json { ignoreUnknownKeys = true }.decodeFromString(TestManagementSettings.serializer(), it.readText()), it.path)
    }

    /**
     * A blank value counts as unset.
     */
    private fun token(): String? = System.getenv("DS_ZEPHYR_TOKEN")?.takeIf { it.isNotBlank() }

    /** Settings, token, and each linked Jira project's execution statuses; 1 when anything is missing. */
    fun check(folder: File): Int {
        val found = settings(folder) ?: return 1.also { stderr("No test-management.json in ${folder.path}.") }
        val token = token() ?: return 1.also { stderr("DS_ZEPHYR_TOKEN isn't set.") }
        stdout("Settings: ${found.from} (${found.settings.baseUrl})")
        val client = ZephyrScaleClient(found.settings.baseUrl, token)
        val projects = client.listProjects().map { it.key }
        var missing = false
        // The project key is the case key cut at its last -T, so PROJ-T12 gives PROJ. The sorted
        // set checks each project once, in order.
        for (key in ProjectLocator.open(folder).model().scenarios().mapNotNull { it.zephyr()?.substringBeforeLast("-T") }.toSortedSet()) {
            if (key !in projects) {
                stderr("$key: no such project in Zephyr Scale.")
                missing = true
                continue
            }
            val statuses = client.listStatuses(key).map { it.name }
            stdout("$key: ${statuses.joinToString()}")
            (STATUSES.values - statuses.toSet()).takeIf { it.isNotEmpty() }?.let {
                stderr("$key lacks the execution statuses ${it.joinToString()}.")
                missing = true
            }
        }
        return if (missing) 1 else 0
    }

    /** Reports run.json's linked scenarios; 1 when something couldn't be sent, after a warning. */
    fun push(config: ZephyrConfig, pretty: Boolean): Int = try {
        val root = File(config.artifactRoot)
        // A missing run.json throws here, and the catch at the bottom turns it into one warning.
        val run = Json.parseToJsonElement(File(root, "run.json").readText()).jsonObject
        // --project wins; otherwise the input path from run.json is used, which is empty text when
        // absent.
        val folder = File(config.project ?: run.text("input"))
        val keys = ProjectLocator.open(folder).model().scenarios().associate { it.id() to it.zephyr() }
        val found = settings(folder) ?: error("No test-management.json in ${folder.path}.")
        // A dry run builds no Zephyr Scale client and so needs no token.
        val client = if (config.dryRun) DryRunTestManagementClient() else ZephyrScaleClient(found.settings.baseUrl, token() ?: error("DS_ZEPHYR_TOKEN isn't set."))
        val ledgerFile = File(root, "zephyr-ledger.json")
        // Holds "CYCLE CASE" strings for the pairs already sent.
        val ledger = ledgerFile.takeIf { it.isFile }?.let { Json.decodeFromString<List<String>>(it.readText()) }.orEmpty().toMutableSet()
        // linkedMapOf keeps sent, alreadySent and failed in that order in the report file and the
        // output.
        val report = linkedMapOf("sent" to mutableListOf<String>(), "alreadySent" to mutableListOf(), "failed" to mutableListOf())
        // Caches one cycle per project for this push. If cycleFor throws, nothing is stored, so
        // the project's next scenario tries again.
        val cycles = HashMap<String, String>()
        for (scenario in run["scenarios"]!!.jsonArray.map { it.jsonObject }) {
            // Scenarios with no linked case, or unknown to the project, are skipped and appear in
            // no list.
            val case = keys[scenario.text("id")] ?: continue
            val project = case.substringBeforeLast("-T")
            val result = runCatching {
                val cycle = cycles.getOrPut(project) { cycleFor(project, config, found.settings, client, run, folder) }
                // getValue throws for a status other than passed, failed or skipped. runCatching
                // turns that into a failed entry for this scenario only.
                val request = DryRunRequest(project, case, cycle, STATUSES.getValue(scenario.text("status")))
                // The key joins cycle and case, so the same case sent to another cycle goes out
                // again.
                if ("$cycle $case" in ledger) {
                    "alreadySent"
                } else {
                    if (config.dryRun) stdout("would send $case ${request.statusName()} to $cycle ${client.dryRun(request).key()}") else client.sendExecution(request)
                    // Reached only after sendExecution returns, so a failed send is not recorded.
                    // In a dry run the set grows but is never written back.
                    ledger += "$cycle $case"
                    "sent"
                } to "$case ${request.statusName()} in $cycle"
            }.getOrElse { "failed" to "$case: ${it.message}" }
            report.getValue(result.first) += result.second
        }
        // Only a real push updates the ledger file, so a dry run leaves later pushes unaffected.
        if (!config.dryRun) ledgerFile.writeText(Json.encodeToString(ledger.toList()))
        File(root, "zephyr-push.json").writeText(Json.encodeToString(report))
        // Pretty lines read like "sent: CASE Pass in CYCLE".
        if (pretty) report.forEach { (kind, lines) -> lines.forEach { stdout("$kind: $it") } } else stdout(Json.encodeToString(report))
        report.getValue("failed").forEach { stderr("warning: Zephyr: $it") }
        if (report.getValue("failed").isEmpty()) 0 else 1
    } catch (e: Exception) {
        stderr("warning: Zephyr report failed: ${e.message}")
        1
    }

    /** --zephyr-cycle PROJ=KEY, then a bare KEY, then the settings' cycle, else the auto cycle, found by name or created. */
    private fun cycleFor(project: String, config: ZephyrConfig, settings: TestManagementSettings, client: TestManagementClient, run: JsonObject, folder: File): String {
        // A project-specific --zephyr-cycle wins, so PROJ=C1 applies only to PROJ. After that, the
        // first bare key applies to every project.
        config.cycles.firstOrNull { it.startsWith("$project=") }?.let { return it.substringAfter("=") }
        config.cycles.firstOrNull { "=" !in it }?.let { return it }
        settings.cycles[project]?.let { return it }
        // The name template comes from --zephyr-cycle-name, or else from the settings; {module} is
        // the project folder's name.
        val name = cycleName(config.cycleName ?: settings.cycleName, project, folder.absoluteFile.name, run)
        var page = 0
        while (true) {
            // Requests pages from 0 until one comes back empty and takes the first exact name
            // match. A new cycle is created only when no page has one.
            val cycles = client.listCyclesIn(project, page++).takeIf { it.isNotEmpty() } ?: break
            cycles.firstOrNull { it.name == name }?.let { return it.key }
        }
        return client.createCycle(NewCycleRequest(project, name)).key
    }

    companion object {
        /**
         * Maps run.json's status text to Zephyr status names; check requires these names in every
         * linked project.
         */
        private val STATUSES = mapOf("passed" to "Pass", "failed" to "Fail", "skipped" to "Not Executed")

        /**
         * A missing key gives empty text rather than null.
         */
        private fun JsonObject.text(key: String) = this[key]?.jsonPrimitive?.content.orEmpty()

        /** Fills {project}, {module}, {date} (of the run), {source} and {branch} in a cycle name template. */
        fun cycleName(template: String, project: String, module: String, run: JsonObject): String = template
            .replace("{project}", project).replace("{module}", module).replace("{date}", run.text("startedAt").take(10))
            .replace("{source}", run.text("source")).replace("{branch}", (run["revision"] as? JsonObject)?.text("branch").orEmpty())
    }
}
