// Stand-in for the server that the plug-in downloads its model from, which can't be had here:
// serves the files of a folder over HTTP on 127.0.0.1; a missing file gets 404.
package modelserver

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress

class ModelServer(folder: File) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val file = File(folder, exchange.requestURI.path.removePrefix("/"))
            if (file.isFile) {
                exchange.sendResponseHeaders(200, file.length())
                exchange.responseBody.use { file.inputStream().use { input -> input.copyTo(it) } }
            } else {
                exchange.sendResponseHeaders(404, -1)
                exchange.close()
            }
        }
        start()
    }

    /** The address to hand to setPrivateDownloadServer. */
    val url = "http://127.0.0.1:${server.address.port}"

    fun stop() = server.stop(0)
}
