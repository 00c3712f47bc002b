/*
 * Keeps the web-bundle OTA state for WzAppUpdaterPlugin and MainActivity. A downloaded bundle is
 * unpacked into a folder of its own under filesDir/web_ota and recorded as active but pending
 * confirmation, together with the APK versionCode it was installed for. The web layer confirms it
 * with confirmOtaReady. Before each bridge load, reconcileBeforeBridgeLoad falls back to the
 * built-in "public" assets when the bundle belongs to another APK, its folder is gone, or it was
 * already started once without being confirmed. Capacitor's Bridge reads the served folder from its
 * own WebView preferences, which persistCapServerBasePath writes.
 */
package com.telvono.wanzhan.customer

import android.content.Context
import android.content.SharedPreferences
import com.getcapacitor.plugin.WebView
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.zip.ZipInputStream

object WzOtaManager {
  private const val PREFS_NAME = "wz_web_ota"
  private const val KEY_VERSION = "webBundleVersion"
  private const val KEY_ACTIVE = "otaActive"
  private const val KEY_PATH = "activePath"
  private const val KEY_PENDING = "pendingConfirm"
  private const val KEY_BINARY_VERSION = "binaryVersionCode"
  private const val KEY_STARTED = "startedUnconfirmed"
  private const val BUNDLES_DIR = "web_ota"

  data class State(
    val webBundleVersion: String,
    val otaActive: Boolean,
    val activePath: String,
    val pendingConfirm: Boolean,
  )

  fun getState(context: Context): State {
    val prefs = prefs(context)
    return State(
      webBundleVersion = prefs.getString(KEY_VERSION, "").orEmpty(),
      otaActive = prefs.getBoolean(KEY_ACTIVE, false),
      activePath = prefs.getString(KEY_PATH, "").orEmpty(),
      pendingConfirm = prefs.getBoolean(KEY_PENDING, false),
    )
  }

  fun installBundle(
    context: Context,
    version: String,
    zipFile: File,
    expectedChecksum: String,
    computedChecksum: String,
    minBinaryVersionCode: Long,
  ): File {
    if (expectedChecksum.isNotEmpty() && expectedChecksum != computedChecksum) {
      throw SecurityException("热更新包完整性校验未通过")
    }
    val bundlesDir = File(context.filesDir, BUNDLES_DIR)
    val bundleDir = File(bundlesDir, "v_" + version.replace(Regex("[^A-Za-z0-9._-]"), "_"))
    val stagingDir = File(bundlesDir, ".staging")
    stagingDir.deleteRecursively()
    if (!stagingDir.mkdirs()) throw IOException("无法创建热更新目录")
    try {
      unzip(zipFile, stagingDir)
      if (!File(stagingDir, "index.html").isFile) throw IOException("热更新包缺少 index.html")
      bundleDir.deleteRecursively()
      if (!stagingDir.renameTo(bundleDir)) throw IOException("无法启用热更新目录")
    } finally {
      stagingDir.deleteRecursively()
    }
    prefs(context).edit()
      .putString(KEY_VERSION, version)
      .putBoolean(KEY_ACTIVE, true)
      .putString(KEY_PATH, bundleDir.absolutePath)
      .putBoolean(KEY_PENDING, true)
      .putLong(KEY_BINARY_VERSION, minBinaryVersionCode)
      .putBoolean(KEY_STARTED, false)
      .commit()
    return bundleDir
  }

  fun persistCapServerBasePath(context: Context, path: String) {
    context.getSharedPreferences(WebView.WEBVIEW_PREFS_NAME, Context.MODE_PRIVATE).edit()
      .putString(WebView.CAP_SERVER_PATH, path)
      .commit()
  }

  fun confirmReady(context: Context): State {
    if (getState(context).otaActive) {
      prefs(context).edit().putBoolean(KEY_PENDING, false).putBoolean(KEY_STARTED, false).commit()
    }
    return getState(context)
  }

  fun resetToBuiltIn(context: Context) {
    File(context.filesDir, BUNDLES_DIR).deleteRecursively()
    prefs(context).edit().clear().commit()
    persistCapServerBasePath(context, "")
  }

  fun reconcileBeforeBridgeLoad(context: Context, currentVersionCode: Long) {
    val prefs = prefs(context)
    val state = getState(context)
    if (!state.otaActive) return
    val rollBack =
      prefs.getLong(KEY_BINARY_VERSION, -1L) != currentVersionCode ||
        !File(state.activePath, "index.html").isFile ||
        (state.pendingConfirm && prefs.getBoolean(KEY_STARTED, false))
    if (rollBack) {
      resetToBuiltIn(context)
      return
    }
    // An unconfirmed bundle gets this one start; without confirmReady it is dropped at the next.
    if (state.pendingConfirm) prefs.edit().putBoolean(KEY_STARTED, true).commit()
  }

  // Every entry must land inside targetDir; "../" and absolute names are refused.
  private fun unzip(zipFile: File, targetDir: File) {
    val rootPath = targetDir.canonicalPath + File.separator
    ZipInputStream(zipFile.inputStream().buffered()).use { zip ->
      while (true) {
        val entry = zip.nextEntry ?: break
        val outFile = File(targetDir, entry.name)
        if (!outFile.canonicalPath.startsWith(rootPath)) {
          throw SecurityException("热更新包含有不安全的路径: ${entry.name}")
        }
        if (entry.isDirectory) {
          outFile.mkdirs()
        } else {
          outFile.parentFile?.mkdirs()
          FileOutputStream(outFile).use { zip.copyTo(it) }
        }
      }
    }
  }

  private fun prefs(context: Context): SharedPreferences =
    context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
}
