/*
 * Serves canned HTTP responses from JSON mock files. The first path segment of each request names
 * a session. select and clear change which group subfolders that session sees, through a
 * concurrent map, while requests are being served. start registers the handler and binds to a free
 * loopback port, which port then reports.
 */
package cli

import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap

/**
 * The embedded mock server: `METHOD /SESSION/PATH` answers from the project's mocks/ (ungrouped, plus the
 * groups that the item running on that session selected); nothing matching is a 404.
 */
class MockServer(private val mocks: File) {
    private val groups = ConcurrentHashMap<String, List<String>>()
    /**
     * Port 0 lets the OS pick any free port.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val port: Int get() = server.address.port

    fun select(session: String, selected: List<String>) {
        groups[session] = selected
    }

    fun clear(session: String) {
        groups.remove(session)
    }

    fun start() {
        server.createContext("/") { exchange ->
            val session = exchange.requestURI.path.removePrefix("/").substringBefore("/")
            val path = exchange.requestURI.path.removePrefix("/$session")
            val folders = listOf(mocks) + groups[session].orEmpty().map { File(mocks, it) }
            // The files are reread on each request. Root mocks come first, then the groups in
            // selection order, each folder sorted. The first mock whose method matches (ignoring
            // case) and whose path matches exactly wins.
            val mock = folders.flatMap { it.listFiles { f -> f.extension == "json" }.orEmpty().sorted() }
                .map { Json.parseToJsonElement(it.readText()).jsonObject }
                .firstOrNull { it["method"]?.jsonPrimitive?.content.equals(exchange.requestMethod, true) && it["path"]?.jsonPrimitive?.content == path }
            exchange.use {
                if (mock == null) return@use it.sendResponseHeaders(404, -1)
                val status = mock["status"]?.jsonPrimitive?.int ?: 200
                val stream = mock["stream"] as? JsonArray
                // A stream array becomes server-sent events: ["a","b"] gives "data: a\n\ndata:
                // b\n\n".
                val body = stream?.joinToString("") { chunk -> "data: ${chunk.jsonPrimitive.content}\n\n" } ?: mock["body"]?.jsonPrimitive?.content.orEmpty()
                it.responseHeaders.add("Content-Type", if (stream != null) "text/event-stream" else "text/plain; charset=utf-8")
                // A length of 0 selects chunked encoding, so the body size needn't be known first.
                it.sendResponseHeaders(status, 0)
                it.responseBody.write(body.toByteArray())
            }
        }
        server.start()
    }

    fun stop() = server.stop(0)
}
