/*
 * The host's part of a device that Robolectric lacks: an installed WebView package (Capacitor's
 * Bridge checks its version) and a ServiceWorkerController, which getInstance() would otherwise
 * fail to get from the missing WebView provider; it keeps the client that the Bridge sets. The
 * shadow is registered for every run in robolectric.properties. launchApp starts MainActivity on it.
 */
package com.telvono.wanzhan.customer

import android.content.pm.PackageInfo
import android.webkit.ServiceWorkerClient
import android.webkit.ServiceWorkerController
import android.webkit.ServiceWorkerWebSettings
import org.robolectric.Robolectric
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
