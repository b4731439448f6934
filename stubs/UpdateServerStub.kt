// Host stand-in (not part of the app): the vendor's update server. It serves the files of
// stubs/update-server/ (version files and a small APK) over HTTP on 127.0.0.1 with the JDK's
// built-in server; point the app's "update_url" setting at url("version.json").
package com.example.nodus.stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress

class UpdateServerStub : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val body = UpdateServerStub::class.java.classLoader.getResourceAsStream("update-server" + exchange.requestURI.path)?.readBytes()
            exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            body?.let { exchange.responseBody.write(it) }
            exchange.close()
        }
        start()
    }

    fun url(file: String) = "http://127.0.0.1:${server.address.port}/$file"

    override fun close() = server.stop(0)
}
