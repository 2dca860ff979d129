// Stand-in for the store's web server (https://apps.example): serves the files under root over HTTPS
// on this machine's port 443, with the key that res.sh makes. stubs/hosts points apps.example here.
package stubs

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

object StoreServer {
    var root = File("stubs")
    private var server: HttpsServer? = null

    fun start() {
        if (server != null) return
        val pass = "stubstore".toCharArray()
        val keys = KeyStore.getInstance("PKCS12").apply { File("target/store.p12").inputStream().use { load(it, pass) } }
        val ssl = SSLContext.getInstance("TLS")
        ssl.init(KeyManagerFactory.getInstance("SunX509").apply { init(keys, pass) }.keyManagers, null, null)
        server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(ssl)
            createContext("/") { ex ->
                val f = File(root, ex.requestURI.path)
                if (f.isFile) { ex.sendResponseHeaders(200, f.length()); ex.responseBody.use { f.inputStream().copyTo(it) } }
                else ex.sendResponseHeaders(404, -1)
                ex.close()
            }
            start()
        }
    }

    fun stop() { server?.stop(0); server = null }
}
