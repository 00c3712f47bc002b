/*
 * The rules that the jobs rest on, through the bridge as the page calls them: the downloads'
 * https-only, redirect and checksum rules, the OTA state rules, the scan's formats and cancel path,
 * the notification branches.
 */
package com.telvono.wanzhan.customer

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.pm.PackageManager
import com.getcapacitor.JSObject
import com.google.zxing.client.android.Intents
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RulesTest {
  @Test
  fun downloadsAreHttpsOnlyOnEveryHopAndChecked() {
    val page = Page(launchApp().get())
    val bundle = zipOf("index.html" to "<h1>ok</h1>")
    // By default the helper sends the bundle's correct checksum and a valid version, so each line
    // below changes only one field.
    fun ota(url: String, sha: String = sha256(bundle), version: String = "3.0.0") =
      JSObject().put("url", url).put("version", version).put("sha256", sha)
    LocalHttps().use { https ->
      val served = https.serve("/web.zip", bundle)
      // The http URL is refused as insecure_url, and nothing is downloaded.
      assertEquals("insecure_url", page.reject("WzAppUpdater", "applyWebOta", ota(served.replace("https:", "http:"))).getString("code"))
      // A version of only whitespace counts as missing.
      assertEquals("invalid_version", page.reject("WzAppUpdater", "applyWebOta", ota(served, version = " ")).getString("code"))
      // The checksum of a single zero byte can never match the bundle, so the request fails as
      // checksum_mismatch.
      assertEquals("checksum_mismatch", page.reject("WzAppUpdater", "applyWebOta", ota(served, sha = sha256(ByteArray(1)))).getString("code"))
      // A relative Location on the same https server is an https-to-https hop, so it is followed
      // and the install succeeds.
      https.redirect("/moved.zip", "/web.zip")
      assertTrue(page.call("WzAppUpdater", "applyWebOta", ota(https.url("/moved.zip"))).getBoolean("ok"))

      val plain = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
      plain.createContext("/") { it.sendResponseHeaders(200, 3); it.responseBody.use { body -> body.write("apk".toByteArray()) } }
      plain.start()
      // This hop leads to a plain http server that would answer. The request still fails as
      // download_failed, because every hop must be https.
      https.redirect("/moved.apk", "http://localhost:${plain.address.port}/app.apk")
      val apk = JSObject().put("url", https.url("/moved.apk"))
      assertEquals("download_failed", page.reject("WzAppUpdater", "installApk", apk).getString("code"))
      plain.stop(0)
      // No route exists for this path, so LocalHttps answers 404, which is also reported as
      // download_failed.
      val missing = JSObject().put("url", https.url("/none.apk"))
      assertEquals("download_failed", page.reject("WzAppUpdater", "installApk", missing).getString("code"))
      val apkBytes = "apk".toByteArray()
      // The server hands out the APK bytes correctly, but the checksum sent is the zip's, so the
      // request fails as checksum_mismatch.
      val wrong = JSObject().put("url", https.serve("/app.apk", apkBytes)).put("sha256", sha256(bundle))
      assertEquals("checksum_mismatch", page.reject("WzAppUpdater", "installApk", wrong).getString("code"))
    }
    // These two are outside any server: an http URL and a call with no url. Both must be rejected;
    // their codes are not checked.
    page.reject("WzAppUpdater", "installApk", JSObject().put("url", "http://localhost/app.apk"))
    page.reject("WzAppUpdater", "installApk")
  }

  @Test
  fun otaBundlesAreRefusedOrRolledBackByTheStateRules() {
    val activity = launchApp().get()
    val page = Page(activity)
    // With no bundle, reloadWebOta is rejected. confirmReady writes nothing when otaActive is
    // false.
    assertEquals("no_ota_bundle", page.reject("WzAppUpdater", "reloadWebOta").getString("code"))
    assertFalse(page.call("WzAppUpdater", "confirmOtaReady").getBoolean("otaActive"))
    val escape = LocalHttps().use { https ->
      val evil = zipOf("index.html" to "x", "../escaped.html" to "x")
      page.reject("WzAppUpdater", "applyWebOta", JSObject().put("url", https.serve("/evil.zip", evil)).put("version", "4.0.0"))
    }
    assertEquals("ota_security_error", escape.getString("code"))
    assertFalse(File(activity.filesDir, "web_ota/escaped.html").exists())
    val noIndex = LocalHttps().use { https ->
      val bare = zipOf("app.js" to "x")
      page.reject("WzAppUpdater", "applyWebOta", JSObject().put("url", https.serve("/bare.zip", bare)).put("version", "4.0.1"))
    }
    assertEquals("ota_failed", noIndex.getString("code"))
    assertFalse(page.call("WzAppUpdater", "getAppInfo").getBoolean("otaActive"))

    // A confirmed bundle is rolled back when its folder is gone, or the APK is another build.
    val gone = applyBundle(page, "4.0.2", reloadNow = false).getString("path")!!
    page.call("WzAppUpdater", "confirmOtaReady")
    // Once the folder is gone, reconcileBeforeBridgeLoad finds no index.html at activePath and
    // rolls back, even though the bundle was confirmed.
    File(gone).deleteRecursively()
    assertEquals("public", launchApp().get().bridge.serverBasePath)
    val path = applyBundle(page, "4.0.3", reloadNow = false).getString("path")!!
    page.call("WzAppUpdater", "confirmOtaReady")
    // Raising the installed versionCode to 2 makes it differ from the stored binaryVersionCode of
    // 1. resetToBuiltIn then removes the whole web_ota folder.
    shadowOf(activity.packageManager).getInternalMutablePackageInfo(activity.packageName).longVersionCode = 2
    assertEquals("public", launchApp().get().bridge.serverBasePath)
    assertFalse(File(path).exists())
  }

  @Test
  fun scanIsDeniedWithoutCameraAndCancelledWithoutText() {
    val activity = launchApp().get()
    val page = Page(activity)
    val denied = page.post("WzScanner", "scan")
    waitFor("camera prompt") { shadowOf(activity).lastRequestedPermission != null }
    val request = shadowOf(activity).lastRequestedPermission
    // Denying the camera permission rejects the scan with the code "denied".
    activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
    assertEquals("denied", page.answer(denied).getJSObject("error")!!.getString("code"))
    // This takes the permission prompt off the started-for-result queue, so the next peek sees the
    // scan screen.
    shadowOf(activity).nextStartedActivityForResult // the system's permission prompt

    shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
    for (result in listOf(Activity.RESULT_CANCELED, Activity.RESULT_OK)) {
      // The blank hint falls back to the default prompt. The formats list of only "aztec" leaves
      // the FORMATS extra unset.
      val id = page.post("WzScanner", "scan", JSObject().put("hint", " ").put("formats", JSONArray(listOf("aztec"))))
      waitFor("scan screen") { shadowOf(activity).peekNextStartedActivityForResult() != null }
      val started = shadowOf(activity).nextStartedActivityForResult.intent
      assertNull(started.getStringExtra(Intents.Scan.FORMATS))
      assertEquals("请对准门店二维码或电子质保码", started.getStringExtra(Intents.Scan.PROMPT_MESSAGE))
      // Both a cancelled result and an OK result with only whitespace end as "cancelled".
      shadowOf(activity).receiveResult(started, result, android.content.Intent().putExtra(Intents.Scan.RESULT, "  "))
      assertEquals("cancelled", page.answer(id).getJSObject("error")!!.getString("message"))
    }
  }

  @Test
  fun notificationsNeedPermissionUseNoticeDefaultsAndCancelOnlyById() {
    val activity = launchApp().get()
    val page = Page(activity)
    val manager = activity.getSystemService(NotificationManager::class.java)!!
    val urgent = manager.getNotificationChannel(WzNotificationPlugin.CHANNEL_URGENT)
    assertEquals(NotificationManager.IMPORTANCE_HIGH, urgent.importance)
    assertEquals(NotificationManager.IMPORTANCE_DEFAULT, manager.getNotificationChannel(WzNotificationPlugin.CHANNEL_NOTICE).importance)
    // Without permission, showNotification resolves with shown false and a reason instead of
    // rejecting, and nothing is posted.
    val refused = page.call("WzNotification", "showNotification", JSObject().put("body", "x"))
    assertFalse(refused.getBoolean("shown"))
    assertEquals("permission_denied", refused.getString("reason"))
    assertEquals(0, shadowOf(manager).size())

    shadowOf(activity.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    // The unknown channel "sms" falls back to the notice channel, and tone "info" gives
    // 0xFF007AFF. With no id given, one above 20000 is generated. With no link, the tap intent
    // carries no deep-link extra.
    val shown = page.call("WzNotification", "showNotification", JSObject().put("channel", "sms").put("tone", "info"))
    val id = shown.getInt("id")
    assertTrue(id > 20_000)
    val notification = shadowOf(manager).getNotification(id)
    assertEquals(WzNotificationPlugin.CHANNEL_NOTICE, notification.channelId)
    assertEquals(0xFF007AFF.toInt(), notification.color)
    assertNull(shadowOf(notification.contentIntent).savedIntent.getStringExtra(WzNotificationPlugin.EXTRA_DEEP_LINK))

    // A tag without an id cancels nothing and answers cancelled false.
    assertFalse(page.call("WzNotification", "cancelNotification", JSObject().put("tag", "t")).getBoolean("cancelled"))
    assertEquals(1, shadowOf(manager).size())
    page.call("WzNotification", "cancelNotification", JSObject().put("id", id))
    assertEquals(0, shadowOf(manager).size())
  }
}
