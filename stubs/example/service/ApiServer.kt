// Stand-in for the service.example API server: the calls the app makes, on 127.0.0.1 at a free port, with
// https://service.example routed to it for this JVM. It starts when first used.
package example.service

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLStreamHandler
import java.net.UnknownHostException
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

object ApiServer {
    /** The device tokens held under each API token it issued. */
    val deviceTokens = ConcurrentHashMap<String, MutableSet<String>>()

    init {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/api/token") { exchange ->
            if (exchange.requestHeaders.getFirst("Cookie")?.contains("session=") != true) {
                exchange.sendResponseHeaders(401, -1)
            } else {
                val token = UUID.randomUUID().toString()
                val body = "{\"token\": \"$token\"}".toByteArray()
                deviceTokens[token] = ConcurrentHashMap.newKeySet()
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.write(body)
            }
            exchange.close()
        }
        server.createContext("/api/device_tokens") { exchange ->
            val held = deviceTokens[exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")]
            val status = when {
                held == null -> 401
                exchange.requestMethod == "POST" -> 201.also {
                    held += JSONObject(exchange.requestBody.reader().readText()).getJSONObject("device_token").getString("token")
                }
                held.remove(exchange.requestURI.path.substringAfterLast('/')) -> 200
                else -> 404
            }
            exchange.sendResponseHeaders(status, -1)
            exchange.close()
        }
        server.start()
        URL.setURLStreamHandlerFactory { protocol ->
            if (protocol != "https") null else object : URLStreamHandler() {
                override fun openConnection(url: URL) = if (url.host != "service.example") throw UnknownHostException(url.host)
                    else URL("http", "127.0.0.1", server.address.port, url.file).openConnection()
            }
        }
    }
}
