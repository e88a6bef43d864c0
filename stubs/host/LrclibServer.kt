// Stand-in for the online lyrics search API (GET /api/search?q=...), written for this project; it answers from a JSON data file.
package host

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.text.Normalizer

/**
 * Serves GET /api/search?q=words on 127.0.0.1 only. The data file (a JSON array of objects with
 * trackName, artistName, albumName, duration, plainLyrics, syncedLyrics) is re-read on every
 * request. An entry matches when every whitespace-separated query word occurs in
 * "trackName artistName", compared lower-case and without accents. Port 0 picks a free port.
 */
class LrclibServer(private val dataFile: File, port: Int = 0) {
    private val server: HttpServer =
        HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)

    /** "http://127.0.0.1:<actual port>"; the socket is bound when the object is constructed. */
    val url: String = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange ->
            try { handle(exchange) } finally { exchange.close() }
        }
    }

    fun start(): LrclibServer {
        server.start()
        return this
    }

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val uri = exchange.requestURI
        val q = uri.rawQuery?.split('&')
            ?.map { it.split('=', limit = 2) }
            ?.firstOrNull { it[0] == "q" }
            ?.let { URLDecoder.decode(it.getOrElse(1) { "" }, Charsets.UTF_8) }
        val (code, body) = when {
            uri.path != "/api/search" -> 404 to """{"message":"not found"}"""
            q == null -> 400 to """{"message":"missing q"}"""
            else -> 200 to search(q).toString()
        }
        val bytes = body.toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun search(query: String): JSONArray {
        val words = fold(query).split(Regex("\\s+")).filter { it.isNotEmpty() }
        val all = JSONArray(dataFile.readText(Charsets.UTF_8))
        val found = JSONArray()
        for (i in 0 until all.length()) {
            val entry = all.getJSONObject(i)
            val haystack = fold("${entry.optString("trackName")} ${entry.optString("artistName")}")
            if (words.all { it in haystack }) found.put(entry)
        }
        return found
    }

    private fun fold(text: String): String =
        Normalizer.normalize(text, Normalizer.Form.NFD).replace(Regex("\\p{M}+"), "").lowercase()
}

/** Args: [dataFile, port]; port defaults to 8765. Prints the url and runs until killed. */
fun main(args: Array<String>) {
    val dataFile = File(args.getOrElse(0) { "stubs/lrclib/lyrics.json" })
    val port = args.getOrNull(1)?.toInt() ?: 8765
    val server = LrclibServer(dataFile, port).start()
    println(server.url)
    Thread.currentThread().join()
}
