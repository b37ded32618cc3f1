/*
 * Reads a project folder's JSON files into a ProjectModel and checks suites against it. model
 * requires devscenario.json. suites.json and run-presets.json are optional, and an absent file
 * reads as empty. Small lookup helpers yield null for missing keys. SuiteAnalyzer matches suite
 * items against the model's scenario and chain ids.
 */
package cli

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.io.File

/** Finds and reads a project folder: one that holds devscenario.json. */
class ProjectLocator private constructor(private val folder: File) {

    /**
     * Nothing is cached; each call rereads the files.
     */
    fun model(): ProjectModel {
        val root = (read("devscenario.json") ?: error("No devscenario.json in ${folder.path}.")).jsonObject
        val scenarios = root.list("scenarios").map { s ->
            val steps = s.list("steps").map { ProjectModel.Step(it.text("unit")!!, it.int("retries") ?: 0, it.text("onFailure") ?: "stop") }
            ProjectModel.Scenario(s.text("id")!!, s.text("name") ?: s.text("id"), steps, s.strings("mocks"), s.text("zephyr"))
        }
        val chains = root.list("chains").map { ProjectModel.Chain(it.text("id")!!, it.text("name") ?: it.text("id"), it.strings("scenarios"), it.strings("mocks")) }
        // Each parameter keeps its primitive's text, so {"dev":{"port":8080}} gives dev → port →
        // "8080".
        val profiles = (root["profiles"] as? JsonObject).orEmpty().mapValues { (_, params) ->
            params.jsonObject.mapValues { it.value.jsonPrimitive.content }
        }
        val suites = (read("suites.json") as? JsonArray).orEmpty().map { suite ->
            val items = suite.list("items").map { ProjectModel.SuiteItem(ItemKind.valueOf(it.text("kind")!!.uppercase()), it.text("id")!!) }
            ProjectModel.Suite(suite.text("name")!!, items)
        }
        val presets = (read("run-presets.json") as? JsonArray).orEmpty().map {
            // retries stays null when absent, unlike failFast, which defaults to false. split
            // defaults to same.
            ProjectModel.Preset(it.text("name")!!, it.strings("devices"), it.text("split") ?: "same", it.int("retries"), it.bool("failFast") ?: false)
        }
        // absoluteFile resolves a relative folder against the working directory at the moment of
        // reading.
        return ProjectModel(folder.absoluteFile, root.text("appId"), profiles, scenarios, chains, suites, presets)
    }

    /**
     * A missing file gives null; malformed JSON throws from the parser.
     */
    private fun read(name: String): JsonElement? =
        File(folder, name).takeIf { it.isFile }?.let { Json.parseToJsonElement(it.readText()) }

    /**
     * Throws when the receiver isn't an object or the value isn't a primitive. int gives null for
     * text that isn't an integer.
     */
    private fun JsonElement.text(key: String) = jsonObject[key]?.jsonPrimitive?.content
    private fun JsonElement.int(key: String) = jsonObject[key]?.jsonPrimitive?.intOrNull
    private fun JsonElement.bool(key: String) = jsonObject[key]?.jsonPrimitive?.booleanOrNull
    /**
     * A key that is absent or isn't an array reads as an empty list.
     */
    private fun JsonElement.list(key: String) = (jsonObject[key] as? JsonArray).orEmpty()
    private fun JsonElement.strings(key: String) = list(key).map { it.jsonPrimitive.content }

    companion object {
        fun isProjectFolder(folder: File): Boolean = File(folder, "devscenario.json").isFile

        fun open(folder: File): ProjectLocator = ProjectLocator(folder)
    }
}

object SuiteAnalyzer {
    /** The suite's items that name a scenario or chain of the project. */
    fun itemsOf(suite: ProjectModel.Suite, project: ProjectModel): List<ProjectModel.SuiteItem> = suite.items().filter { item ->
        when (item.kind()) {
            ItemKind.SCENARIO -> project.scenarios().any { it.id() == item.id() }
            ItemKind.CHAIN -> project.chains().any { it.id() == item.id() }
        }
    }

    /** Scenarios and chains that no suite names. */
    fun unassigned(project: ProjectModel): List<ProjectModel.SuiteItem> {
        // Items compare as (kind, id) pairs, so a scenario and a chain that share an id are kept
        // apart.
        val assigned = project.suites().flatMap { it.items() }.toSet()
        val all = project.scenarios().map { ProjectModel.SuiteItem(ItemKind.SCENARIO, it.id()) } +
            project.chains().map { ProjectModel.SuiteItem(ItemKind.CHAIN, it.id()) }
        return all.filter { it !in assigned }
    }
}
