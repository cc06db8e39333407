/*
 * Stands in for the vendor's picture host, app.vendor.example: serves the files of one folder by
 * name over HTTPS on loopback, 404 for anything else. Its key comes from the JVM's
 * javax.net.ssl.keyStore setting, and a hosts-file setting points the name at this machine.
 */
package vendor

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import javax.net.ssl.SSLContext

class PictureServer(folder: File, port: Int = 0) : AutoCloseable {
    private val server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
        httpsConfigurator = HttpsConfigurator(SSLContext.getDefault())
        createContext("/") { exchange ->
            val file = folder.listFiles()?.firstOrNull { "/" + it.name == exchange.requestURI.path && it.isFile }
            exchange.sendResponseHeaders(if (file == null) 404 else 200, file?.length() ?: -1)
            file?.let { exchange.responseBody.write(it.readBytes()) }
            exchange.close()
        }
        start()
    }

    val port: Int get() = server.address.port

    override fun close() = server.stop(0)
}
