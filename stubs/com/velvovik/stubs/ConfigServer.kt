// Stand-in for the library maker's remote configuration server, which cannot be had here: a
// small HTTP server on this machine's loopback address that answers every request with the
// configuration JSON of a file. Point a manager at it with the builder's custom setting
// "config_url" set to [url].
package com.velvovik.stubs

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

class ConfigServer(private val file: File) : AutoCloseable {

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** The bodies of the requests received. */
    val requests = CopyOnWriteArrayList<String>()

    val url: String
        get() = "http://" + InetAddress.getLoopbackAddress().hostAddress + ":" + server.address.port + "/config"

    init {
        server.createContext("/") { exchange ->
            requests.add(exchange.requestBody.bufferedReader().use { it.readText() })
            val body = file.readBytes()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
    }

    override fun close() {
        server.stop(0)
    }
}
