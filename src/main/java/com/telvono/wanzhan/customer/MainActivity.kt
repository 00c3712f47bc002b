/*
 * Hosts the Capacitor bridge WebView and prepares it in a fixed order: any staged update is
 * reconciled against the installed versionCode, the three native plugins are registered,
 * super.onCreate builds the bridge, and only then is the launching intent checked for a
 * notification deep link and the status bar and WebView settings adjusted. Warm-start notification
 * taps take the same deep-link path through onNewIntent. The update, deep-link, status bar and
 * WebView steps each swallow their own exceptions, so a failure in one of them does not stop the
 * activity from starting.
 */
package com.telvono.wanzhan.customer

import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.webkit.WebSettings
import androidx.core.content.pm.PackageInfoCompat
import androidx.core.view.WindowCompat
import com.getcapacitor.BridgeActivity

class MainActivity : BridgeActivity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    // Apply any staged OTA update before the Bridge / WebView loads.
    runCatching { WzOtaManager.reconcileBeforeBridgeLoad(this, currentApkVersionCode()) }

    // Register the native plugins BEFORE super.onCreate() so the Bridge
    // instantiates them when it initialises.
    registerPlugin(WzScannerPlugin::class.java)
    registerPlugin(WzAppUpdaterPlugin::class.java)
    registerPlugin(WzNotificationPlugin::class.java)
    super.onCreate(savedInstanceState)
    // The activity may have been cold-started by tapping a system notification;
    // capture its deep link before the WebView becomes interactive.
    runCatching { WzNotificationPlugin.handleDeepLinkIntent(intent) }
    configureStatusBar()
    configureWebViewSecurity()
  }

  // Notification taps on a running app arrive here.
  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    // Replacing the stored intent makes later getIntent() calls see this tap rather than the
    // original launch intent.
    setIntent(intent)
    runCatching { WzNotificationPlugin.handleDeepLinkIntent(intent) }
  }

  // 读取当前 APK 的 versionCode，读取失败时返回 0。
  private fun currentApkVersionCode(): Long {
    return try {
      val info = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        // From API 33 the PackageInfoFlags overload is used; older levels take the int-flag
        // overload below.
        packageManager.getPackageInfo(packageName, PackageInfoFlagsCompat.zero())
      } else {
        @Suppress("DEPRECATION") packageManager.getPackageInfo(packageName, 0)
      }
      // Returns longVersionCode where the platform has it and the plain versionCode otherwise.
      PackageInfoCompat.getLongVersionCode(info)
    } catch (_: Throwable) {
      // The OTA reconcile step receives 0 whenever the package lookup throws.
      0L
    }
  }

  // 状态栏保持浅色
  private fun configureStatusBar() {
    try {
      window.statusBarColor = Color.parseColor("#F5F5F7")
      val controller = WindowCompat.getInsetsController(window, window.decorView)
      controller.isAppearanceLightStatusBars = true
    } catch (_: Throwable) {}
  }

  // 收紧 WebView 安全边界：禁止混合内容与 file:// 访问，保留 content:// 访问。
  private fun configureWebViewSecurity() {
    try {
      // With no bridge or WebView yet, the settings are left untouched.
      val webView = bridge?.webView ?: return
      val settings = webView.settings
      settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
      settings.allowFileAccess = false
      settings.allowContentAccess = true
    } catch (_: Throwable) {}
  }

  /**
   * Only referenced inside the API 33 branch, because the PackageInfoFlags class exists only from
   * that level.
   */
  private object PackageInfoFlagsCompat {
    fun zero(): android.content.pm.PackageManager.PackageInfoFlags =
      android.content.pm.PackageManager.PackageInfoFlags.of(0L)
  }
}
