/*
 * Talks to the test-management server's REST API over java.net.http, sending the token as a Bearer
 * header on every request. Every public method goes through call, which builds the request, throws
 * on any status of 300 or above, and parses the body. Most list methods then read the response's
 * values array through values. Fields are read as strings through text, so a missing key gives an
 * empty string, not null.
 */
package ge.devtool.app.testmanagement.api

import cli.DryRunCycle
import cli.DryRunRequest
import cli.NewCycleRequest
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse

/** Zephyr Scale's REST API (v2), with the token as a Bearer. */
class ZephyrScaleClient(private val baseUrl: String, private val token: String) : TestManagementClient {
    private val http = HttpClient.newHttpClient()

    private fun call(method: String, path: String, body: Map<String, String>? = null): JsonElement {
        val publisher = body?.let { HttpRequest.BodyPublishers.ofString(JsonObject(it.mapValues { e -> JsonPrimitive(e.value) }).toString()) }
        val request = HttpRequest.newBuilder(URI(baseUrl.trimEnd('/') + path)).header("Authorization", "Bearer $token")
            .header("Content-Type", "application/json").method(method, publisher ?: HttpRequest.BodyPublishers.noBody()).build()
        val response = http.send(request, HttpResponse.BodyHandlers.ofString())
        // The error message carries the method, the path, the status and the response body, which
        // makes server refusals readable.
        if (response.statusCode() >= 300) error("Zephyr Scale $method $path: HTTP ${response.statusCode()} ${response.body()}")
        // A blank body becomes JsonNull, because parsing an empty string would throw.
        return if (response.body().isBlank()) JsonNull else Json.parseToJsonElement(response.body())
    }

    private fun values(path: String) = call("GET", path).jsonObject["values"]!!.jsonArray.map { it.jsonObject }

    private fun JsonObject.text(key: String) = this[key]?.jsonPrimitive?.content.orEmpty()

    override fun listProjects() = values("/projects").map { TmsProject(it.text("id"), it.text("key")) }

    override fun listStatuses(projectId: String) =
        values("/statuses?projectKey=$projectId&statusType=TEST_EXECUTION").map { TmsStatus(it.text("id"), it.text("name")) }

    override fun listFolders(projectId: String) = values("/folders?projectKey=$projectId").map { TmsFolder(it.text("id"), it.text("name")) }

    override fun listCases(folderId: String, caseTypeId: Long?, page: Int, pageSize: Int): TmsPage {
        // The page index becomes an offset: page 2 with a page size of 50 asks for startAt=100.
        val body = call("GET", "/testcases?folderId=$folderId&startAt=${page * pageSize}&maxResults=$pageSize").jsonObject
        // The project key is everything before the last "-T" in the case key, so SHOP-T1 gives
        // SHOP.
        val cases = body["values"]!!.jsonArray.map { it.jsonObject.let { c -> TmsCase(c.text("key"), c.text("name"), c.text("key").substringBeforeLast("-T")) } }
        // total and isLast are read as text and then converted; if isLast is missing, the empty
        // text turns into false.
        return TmsPage(cases, page, body.text("total").toInt(), body.text("isLast").toBoolean())
    }

    override fun getCase(code: String) = call("GET", "/testcases/$code").jsonObject.let { TmsCase(it.text("key"), it.text("name"), code.substringBeforeLast("-T")) }

    /**
     * Each step's text comes from the description inside its inline object.
     */
    override fun getCaseSteps(caseId: String) = values("/testcases/$caseId/teststeps").map { TmsStep(it["inline"]!!.jsonObject.text("description")) }

    override fun listCyclesIn(projectId: String, page: Int) =
        values("/testcycles?projectKey=$projectId&startAt=${page * 50}&maxResults=50").map { TmsCycle(it.text("key"), it.text("name"), projectId) }

    override fun createCycle(request: NewCycleRequest) =
        TmsCycle(call("POST", "/testcycles", mapOf("projectKey" to request.projectId(), "name" to request.name())).jsonObject.text("key"), request.name(), request.projectId())

    /**
     * Built from the request's cycle key alone, with no HTTP call.
     */
    override fun dryRun(request: DryRunRequest) = DryRunCycle(request.testCycleKey())

    override fun sendExecution(request: DryRunRequest) {
        call("POST", "/testexecutions", mapOf("projectKey" to request.projectKey(), "testCaseKey" to request.testCaseKey(),
            "testCycleKey" to request.testCycleKey(), "statusName" to request.statusName()))
    }
}
