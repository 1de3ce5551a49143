// Stand-in for the ad server: a small HTTP server on this machine that answers the SDK's requests.
// adsByKey: how many ads each known api key has. Banners: the PNG files beside this one.
package com.evtavio.server

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.CopyOnWriteArrayList

class AdServer(adsByKey: Map<String, Int>) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val requests = CopyOnWriteArrayList<Map<String, String>>()
    val url = "http://127.0.0.1:${server.address.port}/"

    init {
        server.createContext("/") { exchange ->
            val query = exchange.requestURI.rawQuery.orEmpty().split("&").filter { "=" in it }
                .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
            requests += query
            val path = exchange.requestURI.path
            val count = adsByKey[query["key"]]
            val placement = query["placement"]
            val test = query["test"] == "true"
            val (status, body) = when {
                path.startsWith("/banner/") -> 200 to File("stubs/com/evtavio/server/${path.substring(8)}").readBytes()
                count == null -> 401 to ByteArray(0)
                path == "/availability" -> 200 to """{"ads":$count}""".toByteArray()
                count == 0 -> 204 to ByteArray(0)
                else -> 200 to ("""{"id":"${if (test) "test-" else ""}$placement-1","placement":"$placement","test":$test,""" +
                    """"audio":"${url}audio/$placement.mp3","banner":"${url}banner/${query["banner"]}.png"}""").toByteArray()
            }
            exchange.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
    }

    fun stop() = server.stop(0)
}
