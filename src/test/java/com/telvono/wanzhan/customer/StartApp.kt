/*
 * The app's start here: Robolectric, its host, launches MainActivity as Android would, and this
 * prints what the Capacitor bridge loaded. Run it with the README's start command.
 */
package com.telvono.wanzhan.customer

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartApp {
  @Test
  fun start() {
    val bridge = launchApp().get().bridge
    println("loaded: ${shadowOf(bridge.webView).lastLoadedUrl} (served from ${bridge.serverBasePath})")
    for (name in listOf("WzScanner", "WzAppUpdater", "WzNotification")) {
      println("plug-in $name: ${bridge.getPlugin(name)?.instance?.javaClass?.name}")
    }
  }
}
