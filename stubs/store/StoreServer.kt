// Stand-in for the store server http://store.example/, which can't be had here, answering from a data folder:
// /sei.php from apps.tsv (appid, packname, apptitle a line), /storemsn.php from messages.txt, and the files
// <packname>.png and .apk; the rest is a 404. It sets a session cookie; requests keeps the last headers per path.
package store

import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

class StoreServer(private val folder: File, port: Int = Integer.getInteger("http.proxyPort")) {
    val requests = ConcurrentHashMap<String, Headers>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)

    init {
        server.executor = Executors.newCachedThreadPool()
        server.createContext("/") { exchange -> exchange.use { handle(it) } }
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        requests[exchange.requestURI.path] = exchange.requestHeaders
        if (exchange.requestHeaders.getFirst("Cookie") == null) {
            exchange.responseHeaders.add("Set-Cookie", "session=${UUID.randomUUID()}; Path=/")
        }
        val name = exchange.requestURI.path.removePrefix("/")
        val body = when (name) {
            "sei.php" -> lines("apps.tsv")?.let { appList(it, "http://${exchange.requestHeaders.getFirst("Host")}/") }?.toByteArray()
            "storemsn.php" -> lines("messages.txt")?.let { JSONObject().put("messages", JSONArray(it)).toString().toByteArray() }
            else -> File(folder, name).takeIf { it.isFile }?.readBytes()
        }
        if (body == null) return exchange.sendResponseHeaders(404, -1)
        exchange.sendResponseHeaders(200, body.size.toLong())
        exchange.responseBody.write(body)
    }

    private fun lines(fileName: String) =
        File(folder, fileName).takeIf { it.isFile }?.readLines()?.filter { it.isNotBlank() }

    private fun appList(lines: List<String>, base: String): String {
        val json = JSONObject().put("allnum", lines.size)
        for (line in lines) {
            val (appid, packname, apptitle) = line.split("\t")
            json.put(appid, JSONObject().put("appid", appid).put("packname", packname).put("apptitle", apptitle)
                .put("appico", "$base$packname.png").put("downurl", "$base$packname.apk"))
        }
        return json.toString()
    }
}
