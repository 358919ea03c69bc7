// Stand-in for the command server that ApiClient posts to: it answers directives.php with the
// directives it was given, records what installs.php receives, and refuses any other request.
package com.sytenia.wheatfieldlivewallpaper.stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.CopyOnWriteArrayList

class CommandServer(private val directives: String) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    /** The form of each install report received. */
    val installs = CopyOnWriteArrayList<Map<String, String>>()

    val baseUrl get() = "http://127.0.0.1:${server.address.port}/commands/"

    init {
        server.createContext("/") { exchange ->
            val form = exchange.requestBody.readBytes().decodeToString().split("&").filter { it.contains("=") }
                .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
            val answer = when {
                exchange.requestMethod != "POST" -> """{"error": true}"""
                exchange.requestURI.path == "/commands/directives.php" && form["dbName"] == "unified" ->
                    """{"error": false, "message": $directives}"""
                exchange.requestURI.path == "/commands/installs.php" && form["dbName"] == "installs" -> {
                    installs.add(form)
                    """{"error": false}"""
                }
                else -> """{"error": true}"""
            }.toByteArray()
            exchange.sendResponseHeaders(200, answer.size.toLong())
            exchange.responseBody.use { it.write(answer) }
        }
        server.start()
    }

    override fun close() = server.stop(0)
}
