/*
 * Runs a barcode or QR scan for the web layer in three steps. scan checks camera permission and,
 * if it is missing, requests it with handleCameraPermission as the callback. launchScanner turns
 * the call's hint and formats into ScanOptions and starts the scanner activity. handleScanResult
 * then resolves with the trimmed text, the format name and a fixed source tag, or rejects with
 * "cancelled". Requested format names are normalised through FORMAT_MAP, and unknown names are
 * dropped.
 */
package com.telvono.wanzhan.customer

import android.Manifest
import android.app.Activity
import androidx.activity.result.ActivityResult
import com.getcapacitor.JSObject
import com.getcapacitor.PermissionState
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.ActivityCallback
import com.getcapacitor.annotation.CapacitorPlugin
import com.getcapacitor.annotation.Permission
import com.getcapacitor.annotation.PermissionCallback
import com.journeyapps.barcodescanner.ScanIntentResult
import com.journeyapps.barcodescanner.ScanOptions

/**
 * Native QR / barcode scanner bridged to the WebView.
 *
 * Opens the ZXing Android Embedded scanner UI and returns the decoded string
 * together with its barcode format.
 */
@CapacitorPlugin(
  name = "WzScanner",
  permissions = [
    Permission(alias = "camera", strings = [Manifest.permission.CAMERA])
  ]
)
class WzScannerPlugin : Plugin() {
  companion object {
    private const val DEFAULT_HINT = "请对准门店二维码或电子质保码"

    // Friendly format aliases mapped to ZXing constants.
    private val FORMAT_MAP = mapOf(
      "qr_code" to "QR_CODE",
      "qrcode" to "QR_CODE",
      "qr" to "QR_CODE",
      "code_128" to "CODE_128",
      "code128" to "CODE_128",
      "code_39" to "CODE_39",
      "code39" to "CODE_39",
      "ean_13" to "EAN_13",
      "ean13" to "EAN_13",
      "ean_8" to "EAN_8",
      "ean8" to "EAN_8",
      "data_matrix" to "DATA_MATRIX",
      "datamatrix" to "DATA_MATRIX",
      "upc_a" to "UPC_A",
      "upca" to "UPC_A",
      "upc_e" to "UPC_E",
      "upce" to "UPC_E",
      "itf" to "ITF",
      "pdf_417" to "PDF_417",
      "pdf417" to "PDF_417"
    )
  }

  @PluginMethod
  fun scan(call: PluginCall) {
    // The callback is found by its name, so "handleCameraPermission" must match the method below.
    if (getPermissionState("camera") != PermissionState.GRANTED) {
      requestPermissionForAlias("camera", call, "handleCameraPermission")
      return
    }
    launchScanner(call)
  }

  @PermissionCallback
  private fun handleCameraPermission(call: PluginCall) {
    if (getPermissionState("camera") == PermissionState.GRANTED) {
      launchScanner(call)
    } else {
      // The second argument is the rejection code the web side can test for.
      call.reject("没有相机权限，请在系统设置中开启后重试", "denied")
    }
  }

  private fun launchScanner(call: PluginCall) {
    // A missing or blank hint falls back to the default prompt.
    val hint = call.getString("hint")?.trim().orEmpty().ifEmpty { DEFAULT_HINT }
    val formats = mutableListOf<String>()
    val callFormats = call.getArray("formats")
    if (callFormats != null) {
      for (i in 0 until callFormats.length()) {
        val key = callFormats.optString(i, "").trim().lowercase()
        // Aliases of one format collapse into a single entry: ["qr", "qr_code"] yields only
        // QR_CODE.
        FORMAT_MAP[key]?.let { if (!formats.contains(it)) formats.add(it) }
      }
    }
    val options = ScanOptions().apply {
      setPrompt(hint)
      setBeepEnabled(true)
      setBarcodeImageEnabled(false)
      setOrientationLocked(true)
      // If no requested name is recognised, no format restriction is set and the scanner's own
      // defaults apply.
      if (formats.isNotEmpty()) {
        setDesiredBarcodeFormats(formats)
      }
    }
    // The result comes back to the method named here, together with this same call.
    startActivityForResult(call, options.createScanIntent(context), "handleScanResult")
  }

  @ActivityCallback
  private fun handleScanResult(call: PluginCall, result: ActivityResult) {
    if (result.resultCode == Activity.RESULT_CANCELED) {
      call.reject("cancelled")
      return
    }
    val scanResult = ScanIntentResult.parseActivityResult(result.resultCode, result.data)
    val text = scanResult?.contents?.trim().orEmpty()
    // An empty decode is rejected the same way as a user cancel, so the web side handles both as
    // one outcome.
    if (text.isEmpty()) {
      call.reject("cancelled")
      return
    }
    call.resolve(
      JSObject().apply {
        put("text", text)
        // The format is an empty string when the result carries no format name.
        put("format", scanResult?.formatName ?: "")
        put("source", "native-zxing")
      }
    )
  }
}
