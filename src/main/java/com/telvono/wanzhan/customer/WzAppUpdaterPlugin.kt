/*
 * Exposes methods to the web layer for four jobs: reporting the installed app version, downloading
 * an APK and opening the system installer, installing or switching a web bundle managed by
 * WzOtaManager, and confirming or resetting that bundle. Both download paths run on one background
 * thread and go through downloadHttpsFile, which computes the SHA-256 of the file while writing
 * it. The resulting lowercase hex is compared with an optional checksum from the caller. Work that
 * touches the installer, the bridge or the call after that background work is posted to the main
 * looper.
 */
package com.telvono.wanzhan.customer

import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.core.content.FileProvider
import androidx.core.content.pm.PackageInfoCompat
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import java.io.BufferedInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

@CapacitorPlugin(name = "WzAppUpdater")
class WzAppUpdaterPlugin : Plugin() {
  /**
   * One thread runs downloads one at a time in submission order, so two APK downloads never write
   * the shared update.apk.part at once.
   */
  private val downloadExecutor: ExecutorService = Executors.newSingleThreadExecutor()
  private val mainHandler = Handler(Looper.getMainLooper())

  @PluginMethod
  fun getAppInfo(call: PluginCall) {
    try {
      val packageInfo = getCurrentPackageInfo()
      val otaState = WzOtaManager.getState(context)
      val result = JSObject()
      // PackageInfo.versionName can be null, in which case "1.0.0" is reported.
      result.put("versionName", packageInfo.versionName ?: "1.0.0")
      result.put("versionCode", PackageInfoCompat.getLongVersionCode(packageInfo))
      result.put("packageId", context.packageName)
      result.put("platform", "android")
      result.put("webBundleVersion", otaState.webBundleVersion)
      result.put("otaActive", otaState.otaActive)
      call.resolve(result)
    } catch (error: Exception) {
      call.reject("获取应用版本信息失败: ${error.message ?: "unknown"}", error)
    }
  }

  @PluginMethod
  fun installApk(call: PluginCall) {
    // Null and whitespace-only values both become "", so one emptiness check covers them.
    val url = call.getString("url")?.trim().orEmpty()
    // Lowercased so it matches the lowercase hex from downloadHttpsFile; an empty value turns the
    // checksum comparison off.
    val expectedChecksum = call.getString("sha256")?.trim()?.lowercase(Locale.ROOT).orEmpty()

    if (url.isEmpty()) {
      call.reject("缺少安装包下载地址")
      return
    }

    // Only the first URL is checked here; downloadHttpsFile checks each redirect hop.
    if (!url.startsWith("https://", ignoreCase = true)) {
      call.reject("仅支持通过 HTTPS 下载安装包")
      return
    }

    downloadExecutor.execute {
      // Rejections before this point run on the caller's thread; from here on they go through
      // postReject to reach the main thread.
      val updatesDir = File(context.cacheDir, "updates")
      if (!updatesDir.exists() && !updatesDir.mkdirs()) {
        postReject(call, "无法创建更新缓存目录", "storage_error")
        return@execute
      }

      val partialFile = File(updatesDir, "update.apk.part")
      val outputFile = File(updatesDir, "update.apk")
      // Removes a partial file left by an earlier failed or interrupted run before writing starts.
      if (partialFile.exists()) {
        partialFile.delete()
      }

      try {
        val computedChecksum = downloadHttpsFile(url, partialFile)
        val bytes = partialFile.length()

        // If a checksum was given and the computed hash differs, the partial file is deleted and
        // the call fails with checksum_mismatch. If no checksum was given, any non-empty download
        // passes.
        if (expectedChecksum.isNotEmpty() && computedChecksum != expectedChecksum) {
          partialFile.delete()
          postReject(call, "安装包完整性校验失败", "checksum_mismatch")
          return@execute
        }

        if (outputFile.exists()) {
          outputFile.delete()
        }
        // When renameTo returns false, the content is copied and the partial file removed, so
        // outputFile holds the download either way.
        if (!partialFile.renameTo(outputFile)) {
          partialFile.copyTo(outputFile, overwrite = true)
          partialFile.delete()
        }

        mainHandler.post {
          try {
            // The authority must match a FileProvider the app declares, with a path covering
            // cacheDir/updates; otherwise getUriForFile throws and the call is rejected below.
            val apkUri = FileProvider.getUriForFile(
              context,
              "${context.packageName}.fileprovider",
              outputFile,
            )

            val intent = Intent(Intent.ACTION_VIEW).apply {
              setDataAndType(apkUri, APK_MIME)
              // The flags grant the installer temporary read access to the content URI, and
              // NEW_TASK lets startActivity run from a non-Activity context.
              addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
              addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }

            context.startActivity(intent)

            // The call resolves once the installer activity is started, not when installation
            // ends.
            val result = JSObject()
            result.put("started", true)
            result.put("bytes", bytes)
            result.put("sha256", computedChecksum)
            result.put("filePath", outputFile.absolutePath)
            call.resolve(result)
          } catch (error: Exception) {
            call.reject("调起系统安装器失败: ${error.message ?: "unknown"}", error)
          }
        }
      } catch (error: Exception) {
        // Any error from the download, hashing, rename or copy lands here; it deletes the partial
        // file and rejects with download_failed.
        partialFile.delete()
        postReject(call, "安装包下载失败: ${error.message ?: "unknown"}", "download_failed")
      }
    }
  }

  @PluginMethod
  fun applyWebOta(call: PluginCall) {
    val url = call.getString("url")?.trim().orEmpty()
    val version = call.getString("version")?.trim().orEmpty()
    val expectedChecksum = call.getString("sha256")?.trim()?.lowercase(Locale.ROOT).orEmpty()
    val reloadNow = call.getBoolean("reloadNow", false) ?: false

    if (url.isEmpty()) {
      call.reject("缺少热更新包下载地址", "invalid_url")
      return
    }
    if (!url.startsWith("https://", ignoreCase = true)) {
      call.reject("仅允许通过 HTTPS 下载热更新包", "insecure_url")
      return
    }
    if (version.isEmpty()) {
      call.reject("缺少热更新包版本号", "invalid_version")
      return
    }

    downloadExecutor.execute {
      val updatesDir = File(context.cacheDir, "updates")
      if (!updatesDir.exists() && !updatesDir.mkdirs()) {
        postReject(call, "无法创建热更新缓存目录", "storage_error")
        return@execute
      }

      // The timestamped name gives each web bundle download its own file, and the finally block
      // deletes it whatever the outcome.
      val partialFile = File(updatesDir, "web_ota_${System.currentTimeMillis()}.zip.part")
      try {
        val computedChecksum = downloadHttpsFile(url, partialFile)
        if (expectedChecksum.isNotEmpty() && computedChecksum != expectedChecksum) {
          postReject(call, "热更新包完整性校验未通过", "checksum_mismatch")
          return@execute
        }

        // The current versionCode is passed to installBundle, with 0 if the package lookup throws.
        val minBinaryVersionCode =
          try {
            PackageInfoCompat.getLongVersionCode(getCurrentPackageInfo())
          } catch (_: Exception) {
            0L
          }

        // A SecurityException raised anywhere in this try block is reported with
        // ota_security_error; other exceptions use ota_failed.
        val activeBundleDir =
          WzOtaManager.installBundle(
            context,
            version,
            partialFile,
            expectedChecksum,
            computedChecksum,
            minBinaryVersionCode,
          )

        mainHandler.post {
          try {
            // If persisting the path throws, the call is rejected with ota_apply_failed and the
            // bridge is not switched.
            WzOtaManager.persistCapServerBasePath(context, activeBundleDir.absolutePath)
            val result = JSObject()
            result.put("ok", true)
            result.put("appliedImmediately", reloadNow)
            result.put("version", version)
            result.put("sha256", computedChecksum)
            result.put("path", activeBundleDir.absolutePath)
            call.resolve(result)

            // The bridge switches only after resolving, so the web side gets its reply before the
            // served directory changes. Without reloadNow the new path is only persisted.
            if (reloadNow) {
              bridge.setServerBasePath(activeBundleDir.absolutePath)
            }
          } catch (error: Exception) {
            call.reject("应用热更新包失败: ${error.message ?: "unknown"}", "ota_apply_failed")
          }
        }
      } catch (error: SecurityException) {
        postReject(call, error.message ?: "热更新包安全校验未通过", "ota_security_error")
      } catch (error: Exception) {
        postReject(call, "热更新包下载或解压失败: ${error.message ?: "unknown"}", "ota_failed")
      } finally {
        // Runs on every outcome, including the early return on checksum mismatch.
        partialFile.delete()
      }
    }
  }

  @PluginMethod
  fun reloadWebOta(call: PluginCall) {
    val otaState = WzOtaManager.getState(context)
    // Needs both the active flag and a non-empty path; otherwise the call is rejected with
    // no_ota_bundle on the calling thread.
    if (!otaState.otaActive || otaState.activePath.isEmpty()) {
      call.reject("当前没有已就绪的热更新资源包", "no_ota_bundle")
      return
    }

    // State is read on the calling thread; persisting, resolving and switching the bridge then run
    // on the main thread, in that order.
    mainHandler.post {
      try {
        WzOtaManager.persistCapServerBasePath(context, otaState.activePath)
        val result = JSObject()
        result.put("ok", true)
        result.put("version", otaState.webBundleVersion)
        result.put("path", otaState.activePath)
        call.resolve(result)
        bridge.setServerBasePath(otaState.activePath)
      } catch (error: Exception) {
        call.reject("切换热更新资源包失败: ${error.message ?: "unknown"}", "ota_reload_failed")
      }
    }
  }

  @PluginMethod
  fun confirmOtaReady(call: PluginCall) {
    try {
      val state = WzOtaManager.confirmReady(context)
      call.resolve(
        JSObject().apply {
          put("ok", true)
          put("webBundleVersion", state.webBundleVersion)
          put("otaActive", state.otaActive)
          put("pendingConfirm", state.pendingConfirm)
        },
      )
    } catch (error: Exception) {
      call.reject("确认热更新状态失败: ${error.message ?: "unknown"}", "ota_confirm_failed")
    }
  }

  @PluginMethod
  fun resetWebOta(call: PluginCall) {
    try {
      // If this throws, the call is rejected at once and the bridge is left unchanged.
      WzOtaManager.resetToBuiltIn(context)
      mainHandler.post {
        try {
          call.resolve(
            JSObject().apply {
              put("ok", true)
              put("webBundleVersion", "")
              put("otaActive", false)
            },
          )
          // The reply reports a fixed "" version and otaActive false instead of reading state
          // back, and then the bridge returns to the built-in "public" assets.
          bridge.setServerAssetPath("public")
        } catch (error: Exception) {
          call.reject("恢复内置资源失败: ${error.message ?: "unknown"}", "ota_reset_failed")
        }
      }
    } catch (error: Exception) {
      call.reject("清除热更新包失败: ${error.message ?: "unknown"}", "ota_reset_failed")
    }
  }

  override fun handleOnDestroy() {
    // Interrupts a running download and discards queued tasks before the plugin is torn down.
    downloadExecutor.shutdownNow()
    super.handleOnDestroy()
  }

  private fun downloadHttpsFile(initialUrl: String, targetFile: File): String {
    var currentUrl = initialUrl
    // The loop makes at most MAX_REDIRECTS + 1 requests. With 5, a sixth response that is still a
    // redirect raises count to 6, ends the loop and throws "too many redirects".
    var redirectCount = 0

    // Redirects are followed by hand so every hop can be checked for HTTPS.
    while (redirectCount <= MAX_REDIRECTS) {
      if (!currentUrl.startsWith("https://", ignoreCase = true)) {
        throw IOException("重定向目标必须使用 HTTPS")
      }

      val connection = (URL(currentUrl).openConnection() as HttpURLConnection).apply {
        requestMethod = "GET"
        connectTimeout = CONNECT_TIMEOUT_MS
        readTimeout = READ_TIMEOUT_MS
        instanceFollowRedirects = false
        setRequestProperty("Accept", "*/*")
      }

      try {
        val statusCode = connection.responseCode
        if (
          statusCode == HttpURLConnection.HTTP_MOVED_PERM ||
          statusCode == HttpURLConnection.HTTP_MOVED_TEMP ||
          statusCode == HttpURLConnection.HTTP_SEE_OTHER ||
          statusCode == 307 ||
          statusCode == 308
        ) {
          val location = connection.getHeaderField("Location")
            ?: throw IOException("重定向缺少目标地址")
          currentUrl = URL(URL(currentUrl), location).toString()
          redirectCount += 1
          continue
        }

        // Any other status outside 2xx, such as 304 or 404, aborts the download.
        if (statusCode !in 200..299) {
          throw IOException("下载失败，状态码: $statusCode")
        }

        val digest = MessageDigest.getInstance("SHA-256")
        BufferedInputStream(connection.inputStream).use { input ->
          FileOutputStream(targetFile).use { output ->
            val buffer = ByteArray(16384)
            while (true) {
              val count = input.read(buffer)
              // read returns -1 at end of stream; a return of 0 also ends the loop.
              if (count <= 0) break
              output.write(buffer, 0, count)
              digest.update(buffer, 0, count)
            }
            output.flush()
          }
        }

        // An empty body fails even with status 200, so an empty file never reaches the checksum
        // check or the installer.
        if (targetFile.length() <= 0L) {
          throw IOException("下载的文件为空")
        }

        // Each byte becomes two lowercase hex digits, so byte -1 becomes "ff"; the result is 64
        // characters long.
        return digest.digest().joinToString(separator = "") { byte ->
          "%02x".format(byte)
        }
      } finally {
        // Disconnect also runs on redirect hops, before the next hop opens.
        connection.disconnect()
      }
    }

    throw IOException("重定向次数过多")
  }

  /**
   * Android 13 and later use the flags overload, and older versions use the deprecated int
   * overload; both pass flags 0.
   */
  private fun getCurrentPackageInfo(): PackageInfo =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      context.packageManager.getPackageInfo(
        context.packageName,
        PackageManager.PackageInfoFlags.of(0L),
      )
    } else {
      @Suppress("DEPRECATION")
      context.packageManager.getPackageInfo(context.packageName, 0)
    }

  private fun postReject(call: PluginCall, message: String, code: String) {
    mainHandler.post {
      call.reject(message, code)
    }
  }

  companion object {
    private const val APK_MIME = "application/vnd.android.package-archive"
    /**
     * These values are milliseconds, and the read timeout applies to each blocking read rather
     * than to the whole download.
     */
    private const val CONNECT_TIMEOUT_MS = 20_000
    private const val READ_TIMEOUT_MS = 60_000
    private const val MAX_REDIRECTS = 5
  }
}
