/*
 * The host's part of a device that Robolectric lacks: an installed WebView package (Capacitor's
 * Bridge checks its version) and a ServiceWorkerController, which getInstance() would otherwise
 * fail to get from the missing WebView provider; it keeps the client that the Bridge sets. The
 * shadow is registered for every run in robolectric.properties. launchApp starts MainActivity on it;
 * Page is the web page's side of the bridge and LocalHttps an https server on this machine.
 */
package com.telvono.wanzhan.customer

import android.content.pm.PackageInfo
import android.os.Looper
import android.webkit.ServiceWorkerClient
import android.webkit.ServiceWorkerController
import android.webkit.ServiceWorkerWebSettings
import com.getcapacitor.JSObject
import com.getcapacitor.MessageHandler
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

fun launchApp(intent: android.content.Intent? = null): ActivityController<MainActivity> {
  ShadowWebView.setCurrentWebViewPackage(
    PackageInfo().apply {
      packageName = "com.google.android.webview"
      versionName = "131.0.6778.200"
    },
  )
  return Robolectric.buildActivity(MainActivity::class.java, intent).setup()
}

@Implements(ServiceWorkerController::class)
class ShadowServiceWorkerController {
  companion object {
    @JvmStatic
    @Implementation
    fun getInstance(): ServiceWorkerController = HostController

    private object HostController : ServiceWorkerController() {
      var client: ServiceWorkerClient? = null

      override fun getServiceWorkerWebSettings(): ServiceWorkerWebSettings =
        throw UnsupportedOperationException("no service worker settings in this host")

      override fun setServiceWorkerClient(client: ServiceWorkerClient?) {
        this.client = client
      }
    }
  }
}

/** Idles the main looper until check holds, for up to 15 s. */
fun waitFor(what: String, check: () -> Boolean) {
  val end = System.currentTimeMillis() + 15_000
  while (!check()) {
    if (System.currentTimeMillis() > end) throw AssertionError("no $what")
    shadowOf(Looper.getMainLooper()).idle()
    Thread.sleep(5)
  }
}

/** Posts plug-in calls as native-bridge.js does and reads the answers that the bridge returns. */
class Page(activity: MainActivity) {
  private val webView = activity.bridge.webView
  private val handler = shadowOf(webView).getJavascriptInterface("androidBridge") as MessageHandler
  private var lastId = 0
  private val seenAtPost = mutableMapOf<String, String?>()

  fun post(plugin: String, method: String, options: JSObject = JSObject()): String {
    val id = "cb${++lastId}"
    seenAtPost[id] = shadowOf(webView).lastEvaluatedJavascript
    val message = JSObject().put("type", "message").put("callbackId", id).put("pluginId", plugin)
      .put("methodName", method).put("options", options)
    handler.postMessage(message.toString())
    return id
  }

  /** The next answer for the callback id, as handed to window.Capacitor.fromNative. */
  fun answer(id: String): JSObject {
    val seen = seenAtPost.remove(id)
    var js: String? = null
    waitFor("answer for $id") {
      js = shadowOf(webView).lastEvaluatedJavascript
      js !== seen && js?.contains("\"callbackId\":\"$id\"") == true
    }
    return JSObject(js!!.substringAfter("fromNative(").substringBeforeLast(")"))
  }

  /** The call's data; a rejection fails with its code and message. */
  fun call(plugin: String, method: String, options: JSObject = JSObject()): JSObject {
    val answer = answer(post(plugin, method, options))
    if (!answer.getBoolean("success")) throw AssertionError("rejected: ${answer.getJSObject("error")}")
    return answer.getJSObject("data") ?: JSObject()
  }

  /** The rejection's error, with "message" and "code". */
  fun reject(plugin: String, method: String, options: JSObject = JSObject()): JSObject {
    val answer = answer(post(plugin, method, options))
    if (answer.getBoolean("success")) throw AssertionError("resolved: ${answer.getJSObject("data")}")
    return answer.getJSObject("error")!!
  }
}

/** An https server on this machine's loopback, trusted by HttpsURLConnection for the test. */
class LocalHttps : AutoCloseable {
  private val routes = mutableMapOf<String, Pair<Int, Any>>()
  private val server: HttpsServer

  init {
    val password = "wzlocal".toCharArray()
    val keys = KeyStore.getInstance("PKCS12")
    LocalHttps::class.java.getResourceAsStream("/localhost.p12").use { keys.load(it, password) }
    val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
      .apply { init(keys, password) }.keyManagers
    val trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
      .apply { init(keys) }.trustManagers
    val ssl = SSLContext.getInstance("TLS").apply { init(keyManagers, trustManagers, null) }
    HttpsURLConnection.setDefaultSSLSocketFactory(ssl.socketFactory)
    server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    server.httpsConfigurator = HttpsConfigurator(ssl)
    server.createContext("/") { exchange ->
      val (status, body) = routes[exchange.requestURI.path] ?: (404 to ByteArray(0))
      if (body is String) exchange.responseHeaders.add("Location", body)
      val bytes = body as? ByteArray ?: ByteArray(0)
      exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
      exchange.responseBody.use { it.write(bytes) }
    }
    server.start()
  }

  fun url(path: String) = "https://localhost:${server.address.port}$path"

  fun serve(path: String, body: ByteArray) = url(path).also { routes[path] = 200 to body }

  fun redirect(path: String, location: String) = url(path).also { routes[path] = 302 to location }

  override fun close() = server.stop(0)
}
