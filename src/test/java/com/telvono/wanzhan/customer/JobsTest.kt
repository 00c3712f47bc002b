/*
 * One test a job of shared/JOBS.md: MainActivity started by its host, plug-ins called through the
 * bridge as the web page calls them.
 */
package com.telvono.wanzhan.customer

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import com.google.zxing.client.android.Intents
import com.journeyapps.barcodescanner.CaptureActivity
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.json.JSONArray
import org.robolectric.android.controller.ActivityController
import android.content.Intent
import android.graphics.Color
import android.webkit.WebSettings
import com.getcapacitor.JSObject
import java.security.MessageDigest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Builds a zip in memory with one entry for each pair of name and text. The text is written as
 * UTF-8 bytes.
 */
fun zipOf(vararg entries: Pair<String, String>): ByteArray {
  val bytes = ByteArrayOutputStream()
  ZipOutputStream(bytes).use { zip ->
    for ((name, text) in entries) {
      zip.putNextEntry(ZipEntry(name))
      zip.write(text.toByteArray())
    }
  }
  // The bytes are read only after use has closed the ZipOutputStream, because closing is what
  // writes the central directory. Reading them earlier would give a truncated archive.
  return bytes.toByteArray()
}

/** Applies a web bundle served from this machine, as the page does, and returns the call's data. */
fun applyBundle(page: Page, version: String, reloadNow: Boolean): JSObject =
  LocalHttps().use { https ->
    val bundle = zipOf("index.html" to "<h1>$version</h1>")
    // The LocalHttps server is closed as soon as this block returns, so the download has to finish
    // inside call. call waits for the bridge's answer, so it does. The sha256 is taken over the
    // exact bytes served, and the zip contains the index.html that installBundle requires.
    page.call(
      "WzAppUpdater", "applyWebOta",
      JSObject().put("url", https.serve("/web.zip", bundle)).put("version", version).put("sha256", sha256(bundle))
        .put("reloadNow", reloadNow),
    )
  }

/**
 * Gives lowercase hex, two digits per byte, so 64 characters in all. A byte of 0x0a becomes "0a",
 * and a negative byte such as -1 becomes "ff".
 */
fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

@RunWith(RobolectricTestRunner::class)
class JobsTest {
  @Test
  fun startLoadsBundledPageWithPluginsAndTightenedWebView() {
    val activity = launchApp().get()
    val bridge = activity.bridge
    // The bridge loaded its local https origin and serves the built-in "public" assets, because no
    // OTA bundle exists yet.
    assertEquals("https://localhost", shadowOf(bridge.webView).lastLoadedUrl)
    assertEquals("public", bridge.serverBasePath)
    for (name in listOf("WzScanner", "WzAppUpdater", "WzNotification")) assertTrue(bridge.getPlugin(name) != null)
    assertEquals(Color.parseColor("#F5F5F7"), activity.window.statusBarColor)
    val settings = bridge.webView.settings
    // The WebView never allows mixed content and has file access turned off, but content access
    // stays on.
    assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, settings.mixedContentMode)
    assertFalse(settings.allowFileAccess)
    assertTrue(settings.allowContentAccess)
  }

  @Test
  fun appInfoReportsPackageAndBuiltInBundle() {
    val info = Page(launchApp().get()).call("WzAppUpdater", "getAppInfo")
    assertEquals("1.0.0", info.getString("versionName"))
    assertEquals(1, info.getInt("versionCode"))
    assertEquals("com.telvono.wanzhan.customer", info.getString("packageId"))
    assertEquals("android", info.getString("platform"))
    // With no bundle installed, getState's orEmpty defaults give an empty webBundleVersion and
    // otaActive false.
    assertEquals("", info.getString("webBundleVersion"))
    assertFalse(info.getBoolean("otaActive"))
  }

  @Test
  fun installApkDownloadsChecksAndOpensInstaller() {
    val activity = launchApp().get()
    val apk = "apk bytes".toByteArray()
    // The checksum is sent in uppercase, but the answer gives it back in lowercase. The check must
    // therefore ignore case, and the reply is normalised.
    LocalHttps().use { https ->
      val result = Page(activity).call(
        "WzAppUpdater", "installApk",
        JSObject().put("url", https.serve("/app.apk", apk)).put("sha256", sha256(apk).uppercase()),
      )
      assertTrue(result.getBoolean("started"))
      assertEquals(sha256(apk), result.getString("sha256"))
    }
    val intent = shadowOf(activity).nextStartedActivity
    assertEquals(Intent.ACTION_VIEW, intent.action)
    assertEquals("application/vnd.android.package-archive", intent.type)
    // The installer gets the downloaded APK through the FileProvider's updates path, not as a file
    // URI.
    assertEquals("content://com.telvono.wanzhan.customer.fileprovider/updates/update.apk", intent.data.toString())
    // Without the read-grant flag the installer could not open the content URI.
    assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
  }

  @Test
  fun scanMapsFormatsAndReturnsTrimmedResult() {
    val activity = launchApp().get()
    shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
    val page = Page(activity)
    // post is used instead of call because the answer only arrives after the scan screen returns a
    // result.
    val id = page.post(
      "WzScanner", "scan",
      JSObject().put("hint", "扫码").put("formats", JSONArray(listOf("qr", "QR_CODE", "ean13", "bogus"))),
    )
    waitFor("scan screen") { shadowOf(activity).peekNextStartedActivityForResult() != null }
    val started = shadowOf(activity).nextStartedActivityForResult.intent
    assertEquals(CaptureActivity::class.java.name, started.component?.className)
    assertEquals("QR_CODE,EAN_13", started.getStringExtra(Intents.Scan.FORMATS))
    assertEquals("扫码", started.getStringExtra(Intents.Scan.PROMPT_MESSAGE))
    shadowOf(activity).receiveResult(
      started, Activity.RESULT_OK,
      Intent().putExtra(Intents.Scan.RESULT, "  WZ-123  ").putExtra(Intents.Scan.RESULT_FORMAT, "QR_CODE"),
    )
    val result = page.answer(id).getJSObject("data")!!
    assertEquals("WZ-123", result.getString("text"))
    assertEquals("QR_CODE", result.getString("format"))
    assertEquals("native-zxing", result.getString("source"))
  }

  @Test
  fun applyWebOtaUnpacksBundleAndReloadsBridge() {
    val activity = launchApp().get()
    // Version "2.0.1" contains only characters allowed by installBundle's regex, so the folder is
    // web_ota/v_2.0.1. reloadNow switches the live bridge to it at once.
    val result = applyBundle(Page(activity), "2.0.1", reloadNow = true)
    val path = result.getString("path")!!
    assertTrue(result.getBoolean("ok"))
    assertEquals("<h1>2.0.1</h1>", File(path, "index.html").readText())
    assertEquals(path, activity.bridge.serverBasePath)
    // These are the Capacitor WebView preferences that persistCapServerBasePath writes. The next
    // Bridge reads its served folder from them.
    val prefs = activity.getSharedPreferences("CapWebViewSettings", Context.MODE_PRIVATE)
    assertEquals(path, prefs.getString("serverBasePath", null))
    val info = Page(activity).call("WzAppUpdater", "getAppInfo")
    assertEquals("2.0.1", info.getString("webBundleVersion"))
    assertTrue(info.getBoolean("otaActive"))
  }

  @Test
  fun reloadWebOtaSwitchesBridgeToActiveBundle() {
    val activity = launchApp().get()
    val page = Page(activity)
    // With reloadNow false the bundle is installed, but the running bridge keeps serving "public"
    // until reloadWebOta is called.
    val path = applyBundle(page, "2.0.2", reloadNow = false).getString("path")
    assertEquals("public", activity.bridge.serverBasePath)
    val result = page.call("WzAppUpdater", "reloadWebOta")
    assertEquals("2.0.2", result.getString("version"))
    assertEquals(path, activity.bridge.serverBasePath)
  }

  @Test
  fun confirmOtaReadyClearsPendingAndBundleSurvivesRestarts() {
    val first = launchApp()
    val page = Page(first.get())
    val path = applyBundle(page, "2.0.3", reloadNow = false).getString("path")
    // confirmReady clears both pendingConfirm and startedUnconfirmed. After that,
    // reconcileBeforeBridgeLoad's third rollback condition cannot fire.
    val confirmed = page.call("WzAppUpdater", "confirmOtaReady")
    assertEquals("2.0.3", confirmed.getString("webBundleVersion"))
    assertTrue(confirmed.getBoolean("otaActive"))
    assertFalse(confirmed.getBoolean("pendingConfirm"))
    first.pause().stop().destroy()
    // Two launches are needed: an unconfirmed bundle also survives the first start, so only the
    // second start shows that the confirmation took effect.
    repeat(2) { assertEquals(path, launchApp().get().bridge.serverBasePath) }
  }

  @Test
  fun resetWebOtaAndStartReconcileGoBackToBuiltInAssets() {
    val activity = launchApp().get()
    val page = Page(activity)
    val path = applyBundle(page, "2.0.4", reloadNow = true).getString("path")!!
    // resetToBuiltIn deletes web_ota, clears the OTA preferences and stores an empty Capacitor
    // path. The bridge then serves "public", as the next lines show.
    val reset = page.call("WzAppUpdater", "resetWebOta")
    assertFalse(reset.getBoolean("otaActive"))
    assertEquals("public", activity.bridge.serverBasePath)
    assertFalse(File(path).exists())
    assertEquals("public", launchApp().get().bridge.serverBasePath)

    // Never confirmed: the bundle gets one start, then the next start rolls it back.
    val unconfirmed = applyBundle(page, "2.0.5", reloadNow = false).getString("path")
    // First start after install: pendingConfirm is true and started is false, so there is no
    // rollback, and started is set to true. This only holds because the stored binaryVersionCode
    // equals this build's versionCode of 1.
    assertEquals(unconfirmed, launchApp().get().bridge.serverBasePath)
    // Second start: pendingConfirm and started are both true, so reconcileBeforeBridgeLoad calls
    // resetToBuiltIn.
    assertEquals("public", launchApp().get().bridge.serverBasePath)
    // The rollback cleared the OTA preferences, so a fresh start reports no active bundle.
    assertFalse(Page(launchApp().get()).call("WzAppUpdater", "getAppInfo").getBoolean("otaActive"))
  }

  @Test
  fun notificationPermissionIsCheckedAndRequested() {
    val activity = launchApp().get()
    val page = Page(activity)
    // Robolectric grants no runtime permissions by default, so the first check is false.
    assertFalse(page.call("WzNotification", "checkPermission").getBoolean("granted"))
    val id = page.post("WzNotification", "requestPermission")
    waitFor("permission prompt") { shadowOf(activity).lastRequestedPermission != null }
    val request = shadowOf(activity).lastRequestedPermission
    assertTrue(Manifest.permission.POST_NOTIFICATIONS in request.requestedPermissions)
    shadowOf(activity.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    // The grant is made before the result is delivered, so the plug-in's follow-up check sees the
    // permission.
    activity.onRequestPermissionsResult(
      request.requestCode, request.requestedPermissions,
      IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED },
    )
    assertTrue(page.answer(id).getJSObject("data")!!.getBoolean("granted"))
  }

  @Test
  fun showNotificationPostsOnUrgentChannelWithDeepLink() {
    val activity = launchApp().get()
    shadowOf(activity.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    val shown = Page(activity).call(
      "WzNotification", "showNotification",
      JSObject().put("title", " ").put("body", "已发货").put("channel", "URGENT").put("tone", "danger")
        .put("link", "/orders/7").put("tag", "order").put("id", 7),
    )
    assertTrue(shown.getBoolean("shown"))
    assertEquals(7, shown.getInt("id"))
    val manager = activity.getSystemService(NotificationManager::class.java)
    // Notifications are looked up by tag and id, the same pair that was given to showNotification.
    val notification = shadowOf(manager).getNotification("order", 7)
    assertEquals(WzNotificationPlugin.CHANNEL_URGENT, notification.channelId)
    assertEquals(0xFFDC2626.toInt(), notification.color)
    assertEquals("万栈优品", notification.extras.getString("android.title"))
    val tap = shadowOf(notification.contentIntent).savedIntent
    assertEquals(MainActivity::class.java.name, tap.component?.className)
    assertEquals("/orders/7", tap.getStringExtra(WzNotificationPlugin.EXTRA_DEEP_LINK))
  }

  @Test
  fun cancelNotificationByIdAndTagOrAll() {
    val activity = launchApp().get()
    shadowOf(activity.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    val page = Page(activity)
    val manager = shadowOf(activity.getSystemService(NotificationManager::class.java))
    // Posts two notifications, ids 1 and 2, both under tag "t".
    for (id in 1..2) page.call("WzNotification", "showNotification", JSObject().put("id", id).put("tag", "t"))
    // Cancelling needs the same tag as well as the id. Only (t, 1) goes, so one notification is
    // left.
    assertTrue(page.call("WzNotification", "cancelNotification", JSObject().put("id", 1).put("tag", "t")).getBoolean("cancelled"))
    assertEquals(null, manager.getNotification("t", 1))
    assertEquals(1, manager.size())
    // all:true clears every notification, and the answer reports all rather than cancelled.
    assertTrue(page.call("WzNotification", "cancelNotification", JSObject().put("all", true)).getBoolean("all"))
    assertEquals(0, manager.size())
  }

  @Test
  fun notificationTapDeepLinkIsEmittedAndTakenOnce() {
    val tap = { link: String -> Intent(org.robolectric.RuntimeEnvironment.getApplication(), MainActivity::class.java).putExtra(WzNotificationPlugin.EXTRA_DEEP_LINK, link) }
    val cold = Page(launchApp(tap("/orders/1")).get())
    // On a cold start, the link in the launch intent is held until the page asks for it.
    assertEquals("/orders/1", cold.call("WzNotification", "getPendingDeepLink").getString("link"))
    // Taking the link clears it, so a second read gives "".
    assertEquals("", cold.call("WzNotification", "getPendingDeepLink").getString("link"))

    val controller: ActivityController<MainActivity> = launchApp()
    val page = Page(controller.get())
    // The listener's callback id stays open. Page.answer then matches its event by that id, just
    // as it matches a call's answer.
    val listener = page.post("WzNotification", "addListener", JSObject().put("eventName", "notificationTap"))
    controller.newIntent(tap("/orders/2"))
    assertEquals("/orders/2", page.answer(listener).getJSObject("data")!!.getString("link"))
    // A tap that arrives through newIntent is both emitted to the listener and kept as the pending
    // link.
    assertEquals("/orders/2", page.call("WzNotification", "getPendingDeepLink").getString("link"))
  }
}
