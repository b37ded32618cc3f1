/*
 * Drives Android devices through adb and iOS devices through WebDriverAgent's HTTP API behind one
 * Device interface that the run engine calls. Devices runs external tools, lists the devices
 * online and turns a UI dump into Nodes by matching element tags with regular expressions rather
 * than parsing the XML. AdbDevice shells out once per call, while WdaDevice keeps the session that
 * launch opens, so its screen, tap and typing calls need launch to have run first.
 */
package cli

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
import java.time.Duration
import java.util.Base64

/** One element on a device's screen; (x, y) is its centre. */
data class Node(val id: String, val text: String, val pkg: String, val x: Int, val y: Int)

/** A device that a run drives: Android through adb, iOS through WebDriverAgent. */
interface Device {
    val serial: String
    val platform: Platform
    /**
     * The current screen's elements; tap targets a node's centre.
     */
    fun nodes(): List<Node>
    fun tap(node: Node)
    fun type(text: String)
    fun screenshot(): ByteArray
    fun launch(app: String, env: Map<String, String>)
    fun stop(app: String)
    /**
     * Null when the device keeps no log, which skips the log artifact.
     */
    fun log(): String?
    fun reverse(port: Int) = Unit
}

object Devices {
    /**
     * Runs the command to its end and returns stdout; a non-zero exit throws with stderr in the
     * message.
     */
    fun exec(command: List<String>): ByteArray {
        val process = ProcessBuilder(command).start()
        val out = process.inputStream.readBytes()
        val err = process.errorStream.readBytes()
        if (process.waitFor() != 0) error("${command.joinToString(" ")} failed: ${String(err).trim()}")
        return out
    }

    /** The serials or UDIDs online for a platform: adb's devices, booted simulators, or physical iOS devices. */
    fun online(platform: Platform, physical: Boolean): List<String> = when {
        // Skips the header line and keeps serials whose state is exactly "device".
        platform == Platform.ANDROID -> String(exec(listOf("adb", "devices"))).lines().drop(1)
            .map { it.split("\t") }.filter { it.getOrNull(1) == "device" }.map { it[0] }
        // Keeps the first UUID-shaped token of each line after the header.
        physical -> String(exec(listOf("xcrun", "devicectl", "list", "devices"))).lines().drop(1)
            .mapNotNull { line -> line.split(Regex("\\s+")).firstOrNull { it.matches(Regex("[0-9A-Fa-f]{8}-[0-9A-Fa-f-]+")) } }
        else -> Json.parseToJsonElement(String(exec(listOf("xcrun", "simctl", "list", "devices", "booted", "-j"))))
            .jsonObject["devices"]!!.jsonObject.values.flatMap { it.jsonArray }.map { it.jsonObject }
            .filter { it["state"]?.jsonPrimitive?.content == "Booted" }.map { it["udid"]!!.jsonPrimitive.content }
    }

    /** The elements of a UI dump: [tag] with its attributes, the bounds read by [bounds]. */
    fun parseNodes(xml: String, tag: String, bounds: (Map<String, String>) -> List<Int>, id: String, text: String): List<Node> =
        Regex("<$tag[^>]*>").findAll(xml).map { element ->
            val attrs = Regex("""([\w-]+)="([^"]*)"""").findAll(element.value).associate { it.groupValues[1] to unescape(it.groupValues[2]) }
            // The bounds function must return at least two values, x then y.
            val (x, y) = bounds(attrs)
            Node(attrs[id].orEmpty(), attrs[text].orEmpty(), attrs["package"].orEmpty(), x, y)
        }.toList()

    /**
     * &amp; is replaced last, so "&amp;lt;" becomes "&lt;" and not "<".
     */
    private fun unescape(text: String) = text.replace("&quot;", "\"").replace("&apos;", "'")
        .replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&")
}

class AdbDevice(override val serial: String) : Device {
    override val platform = Platform.ANDROID

    private fun adb(vararg args: String) = Devices.exec(listOf("adb", "-s", serial) + args)

    /**
     * Dumps the hierarchy to stdout, taking resource-id as id and text as text; bounds
     * "[0,0][100,50]" give the centre (50, 25).
     */
    override fun nodes() = Devices.parseNodes(String(adb("exec-out", "uiautomator", "dump", "/dev/tty")), "node", { attrs ->
        val b = Regex("\\d+").findAll(attrs["bounds"].orEmpty()).map { it.value.toInt() }.toList()
        listOf((b[0] + b[2]) / 2, (b[1] + b[3]) / 2)
    }, "resource-id", "text")

    override fun tap(node: Node) {
        adb("shell", "input", "tap", node.x.toString(), node.y.toString())
    }

    override fun type(text: String) {
        // Spaces become %s, which adb's input text reads as spaces.
        adb("shell", "input", "text", text.replace(" ", "%s"))
    }

    override fun screenshot() = adb("exec-out", "screencap", "-p")

    override fun launch(app: String, env: Map<String, String>) {
        // Each env entry is passed to the launch intent as a string extra.
        val extras = env.flatMap { listOf("--es", it.key, it.value) }.toTypedArray()
        adb("shell", "am", "start", "-a", "android.intent.action.MAIN", "-c", "android.intent.category.LAUNCHER", "-p", app, *extras)
    }

    override fun stop(app: String) {
        adb("shell", "am", "force-stop", app)
    }

    /**
     * -d dumps the current logcat buffer and returns instead of following it.
     */
    override fun log() = String(adb("logcat", "-d"))

    /**
     * Forwards the device's port to the same port on the host.
     */
    override fun reverse(port: Int) {
        adb("reverse", "tcp:$port", "tcp:$port")
    }
}

/** An iOS device driven through the WebDriverAgent at [url]; each launch opens a session. */
class WdaDevice(override val serial: String, private val url: String, private val timeoutMs: Long) : Device {
    override val platform = Platform.IOS
    private val http = HttpClient.newBuilder().connectTimeout(Duration.ofMillis(timeoutMs)).build()
    /**
     * Null until launch and cleared by stop; sessionPath throws while it is null.
     */
    private var session: String? = null

    /**
     * Sends an optional JSON body and returns the response's "value", or JsonNull when it has
     * none; a transport error or a status of 300 or above throws.
     */
    fun call(method: String, path: String, body: Map<String, JsonElement>? = null): JsonElement {
        val publisher = body?.let { HttpRequest.BodyPublishers.ofString(JsonObject(it).toString()) } ?: HttpRequest.BodyPublishers.noBody()
        val request = HttpRequest.newBuilder(URI("$url$path")).timeout(Duration.ofMillis(timeoutMs))
            .header("Content-Type", "application/json").method(method, publisher).build()
        val response = try {
            http.send(request, HttpResponse.BodyHandlers.ofString())
        } catch (e: java.io.IOException) {
            error("WebDriverAgent at $url didn't answer ($method $path): ${e.message ?: e.javaClass.simpleName}")
        }
        if (response.statusCode() >= 300) error("WebDriverAgent $method $path: HTTP ${response.statusCode()} ${response.body()}")
        return Json.parseToJsonElement(response.body()).jsonObject["value"] ?: JsonNull
    }

    private fun sessionPath() = "/session/" + (session ?: error("The app isn't launched on $serial."))

    /**
     * Tags are XCUIElementType names followed by a space, with name as id and label as text; the
     * centre is x plus half the width and y plus half the height, with a missing attribute read as
     * 0.
     */
    override fun nodes() = Devices.parseNodes(call("GET", "${sessionPath()}/source").jsonPrimitive.content, "XCUIElementType\\w+ ", { attrs ->
        fun n(key: String) = attrs[key]?.toIntOrNull() ?: 0
        listOf(n("x") + n("width") / 2, n("y") + n("height") / 2)
    }, "name", "label")

    override fun tap(node: Node) {
        call("POST", "${sessionPath()}/wda/tap/0", mapOf("x" to JsonPrimitive(node.x), "y" to JsonPrimitive(node.y)))
    }

    override fun type(text: String) {
        // Sends the text as an array of one-character strings.
        call("POST", "${sessionPath()}/wda/keys", mapOf("value" to Json.parseToJsonElement(Json.encodeToString(text.map { it.toString() }))))
    }

    /**
     * Uses the session-free /screenshot endpoint and decodes its Base64 value.
     */
    override fun screenshot(): ByteArray = Base64.getDecoder().decode(call("GET", "/screenshot").jsonPrimitive.content)

    override fun launch(app: String, env: Map<String, String>) {
        val environment = JsonObject(env.mapValues { JsonPrimitive(it.value) })
        val caps = JsonObject(mapOf("bundleId" to JsonPrimitive(app), "environment" to environment))
        // The new session id is read from the response's value.
        session = call("POST", "/session", mapOf("capabilities" to caps)).jsonObject["sessionId"]!!.jsonPrimitive.content
    }

    /**
     * Ends the current session whatever app is named; calling it without a session does nothing.
     */
    override fun stop(app: String) {
        session?.let { call("DELETE", "/session/$it") }
        session = null
    }

    override fun log(): String? = null
}
