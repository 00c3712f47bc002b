/*
 * Posts system notifications for the web layer on two channels and feeds notification taps back to
 * it as deep links. Channels are created when the plugin loads and again before each show.
 * showNotification wraps the link in a PendingIntent that relaunches MainActivity, and
 * MainActivity passes every launching or new intent to handleDeepLinkIntent. That method stores
 * the link in a process-wide slot and, when a plugin instance is live, also emits a
 * "notificationTap" event. The web side can drain the slot with getPendingDeepLink, so a tap that
 * lands before its listener is attached is still available. Permission results combine the runtime
 * POST_NOTIFICATIONS grant with the app-level notifications switch.
 */
package com.telvono.wanzhan.customer

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.getcapacitor.annotation.Permission
import com.getcapacitor.annotation.PermissionCallback
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

/**
 * Native system notification bridge for the customer app.
 *
 * Owns the notification channels, the POST_NOTIFICATIONS permission flow and
 * deep-link handling for notification taps on cold and warm start.
 */
@CapacitorPlugin(
  name = "WzNotification",
  permissions = [Permission(alias = "notifications", strings = [Manifest.permission.POST_NOTIFICATIONS])]
)
class WzNotificationPlugin : Plugin() {
  companion object {
    const val CHANNEL_NOTICE = "wz_customer_notice"
    const val CHANNEL_URGENT = "wz_customer_urgent"
    const val EXTRA_DEEP_LINK = "wz_deep_link"
    private const val PERMISSION_ALIAS = "notifications"
    /**
     * incrementAndGet increments before returning, so the first generated id is 20_001. Ids
     * supplied by the caller bypass this counter, so a caller id equal to a generated one reuses
     * that notification slot.
     */
    private val nextIdGenerator = AtomicInteger(20_000)
    /**
     * A link stays here after the tap event is emitted and is only cleared by getPendingDeepLink,
     * so the event and a later drain can both see the same link.
     */
    private val pendingDeepLinkRef = AtomicReference<String?>(null)

    /**
     * Volatile so the reference written in load is visible to handleDeepLinkIntent when
     * MainActivity calls it. It is weak so this static field does not keep a destroyed plugin
     * alive.
     */
    @Volatile
    var activeInstance: WeakReference<WzNotificationPlugin>? = null

    /**
     * Public view of the same slot that getPendingDeepLink drains; assigning it replaces whatever
     * link is stored.
     */
    var pendingDeepLink: String?
      get() = pendingDeepLinkRef.get()
      set(value) {
        pendingDeepLinkRef.set(value)
      }

    fun handleDeepLinkIntent(intent: Intent?) {
      if (intent == null) return
      val link = intent.getStringExtra(EXTRA_DEEP_LINK)?.trim()
      // Missing extras and whitespace-only links are ignored, so ordinary launches leave the slot
      // unchanged.
      if (link.isNullOrEmpty()) return
      // Removing the extra makes a second pass over the same intent return early instead of
      // reporting the tap twice.
      intent.removeExtra(EXTRA_DEEP_LINK)
      pendingDeepLinkRef.set(link)
      // With no live instance, the link waits only in the slot.
      activeInstance?.get()?.emitNotificationTap(link)
    }
  }

  override fun load() {
    super.load()
    activeInstance = WeakReference(this)
    ensureNotificationChannels()
  }

  override fun handleOnDestroy() {
    // The identity check stops an older instance being destroyed after a newer one has loaded from
    // clearing the newer reference.
    if (activeInstance?.get() === this) activeInstance = null
    super.handleOnDestroy()
  }

  private fun emitNotificationTap(link: String) {
    notifyListeners("notificationTap", JSObject().put("link", link))
  }

  // ── Channels ───────────────────────────────────────────────────────────────

  private fun ensureNotificationChannels() {
    // If the service is unavailable, no channels are created.
    val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return
    // Each channel is created only when it is missing, so later edits to its importance, sound or
    // vibration here never reach devices where it already exists.
    if (manager.getNotificationChannel(CHANNEL_NOTICE) == null) {
      val channel = NotificationChannel(CHANNEL_NOTICE, "万栈优品通知与活动", NotificationManager.IMPORTANCE_DEFAULT).apply {
        description = "万栈优品精选推荐、优惠活动与平台公告"
        setShowBadge(true)
      }
      manager.createNotificationChannel(channel)
    }
    if (manager.getNotificationChannel(CHANNEL_URGENT) == null) {
      val soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
      val audioAttr = AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
        .build()
      val channel = NotificationChannel(CHANNEL_URGENT, "到货提醒与重要订单通知", NotificationManager.IMPORTANCE_HIGH).apply {
        description = "商品到货提醒、发货动态与重要订单状态变更"
        enableVibration(true)
        // Alternating off/on durations in milliseconds: start at once, vibrate 200, pause 100,
        // vibrate 200.
        vibrationPattern = longArrayOf(0, 200, 100, 200)
        enableLights(true)
        setShowBadge(true)
        setSound(soundUri, audioAttr)
      }
      manager.createNotificationChannel(channel)
    }
  }

  // ── Permission ─────────────────────────────────────────────────────────────

  private fun hasPostNotificationsPermission(): Boolean {
    // Before API 33 there is no runtime permission, so it counts as granted; the app-level switch
    // is checked separately by callers.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return true
    return ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
      PackageManager.PERMISSION_GRANTED
  }

  private fun buildPermissionResult(): JSObject {
    // granted needs both conditions. For example, with the permission granted but notifications
    // turned off in system settings, this reports granted false and notificationsEnabled false.
    val notificationsEnabled = NotificationManagerCompat.from(context).areNotificationsEnabled()
    return JSObject()
      .put("granted", hasPostNotificationsPermission() && notificationsEnabled)
      .put("notificationsEnabled", notificationsEnabled)
      .put("sdkInt", Build.VERSION.SDK_INT)
  }

  @PluginMethod
  fun checkPermission(call: PluginCall) {
    call.resolve(buildPermissionResult())
  }

  @PluginMethod
  fun requestPermission(call: PluginCall) {
    // No runtime prompt exists below API 33, so the current state is returned at once.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
      call.resolve(buildPermissionResult())
      return
    }
    if (hasPostNotificationsPermission()) {
      call.resolve(buildPermissionResult())
      return
    }
    // Capacitor shows the system prompt and then invokes the method named here with the same call,
    // so this string must match notificationPermCallback.
    requestPermissionForAlias(PERMISSION_ALIAS, call, "notificationPermCallback")
  }

  @PermissionCallback
  private fun notificationPermCallback(call: PluginCall) {
    call.resolve(buildPermissionResult())
  }

  // ── Show / cancel ──────────────────────────────────────────────────────────

  @PluginMethod
  fun showNotification(call: PluginCall) {
    val notificationsEnabled = NotificationManagerCompat.from(context).areNotificationsEnabled()
    // Nothing is posted either way; the call resolves normally with shown false rather than
    // rejecting.
    if (!hasPostNotificationsPermission() || !notificationsEnabled) {
      call.resolve(JSObject().put("shown", false).put("reason", "permission_denied"))
      return
    }
    ensureNotificationChannels()

    // A missing or blank title falls back to the app's default title text.
    val title = call.getString("title")?.trim().orEmpty().ifEmpty { "万栈优品" }
    val body = call.getString("body")?.trim().orEmpty()
    // Only "urgent", in any case, selects the urgent channel; any other value, or none, uses the
    // notice channel.
    val channel = when (call.getString("channel")?.trim()?.lowercase().orEmpty()) {
      "urgent" -> CHANNEL_URGENT
      else -> CHANNEL_NOTICE
    }
    val tone = call.getString("tone")?.trim()?.lowercase().orEmpty()
    // Unrecognised or missing tones get the last colour.
    val accentColor = when (tone) {
      "success" -> 0xFF16A34A.toInt()
      "danger" -> 0xFFDC2626.toInt()
      "warning" -> 0xFFD97706.toInt()
      else -> 0xFF007AFF.toInt()
    }
    val deepLink = call.getString("link")?.trim()?.takeIf { it.isNotEmpty() }
    val tag = call.getString("tag")?.trim()?.takeIf { it.isNotEmpty() }
    // The id doubles as the PendingIntent request code below. Each id therefore gets its own
    // intent, and FLAG_UPDATE_CURRENT makes reuse of an id replace the earlier link extra.
    val notificationId = call.getInt("id") ?: nextIdGenerator.incrementAndGet()

    val contentIntent = PendingIntent.getActivity(
      context,
      notificationId,
      Intent(context, MainActivity::class.java).apply {
        // If MainActivity is already on top, the tap is delivered to its onNewIntent instead of
        // creating a second instance.
        flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        // Without a link there is no extra, so handleDeepLinkIntent ignores the tap.
        if (deepLink != null) putExtra(EXTRA_DEEP_LINK, deepLink)
      },
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )

    val isUrgent = channel == CHANNEL_URGENT
    val builder = NotificationCompat.Builder(context, channel)
      .setSmallIcon(R.mipmap.ic_launcher)
      .setColor(accentColor)
      .setContentTitle(title)
      .setContentText(body)
      .setStyle(NotificationCompat.BigTextStyle().bigText(body))
      .setAutoCancel(true)
      .setContentIntent(contentIntent)
      .setPriority(if (isUrgent) NotificationCompat.PRIORITY_HIGH else NotificationCompat.PRIORITY_DEFAULT)
      .setCategory(if (isUrgent) NotificationCompat.CATEGORY_MESSAGE else NotificationCompat.CATEGORY_PROMO)

    // Urgent notifications also ask for default sound, vibration and lights.
    if (isUrgent) builder.setDefaults(NotificationCompat.DEFAULT_ALL)

    try {
      // The notification is keyed by the tag and id together, so cancelNotification must pass the
      // same tag to remove it.
      NotificationManagerCompat.from(context).notify(tag, notificationId, builder.build())
      call.resolve(JSObject().put("shown", true).put("id", notificationId))
    } catch (error: SecurityException) {
      call.resolve(JSObject().put("shown", false).put("reason", "permission_denied"))
    } catch (error: Exception) {
      call.resolve(JSObject().put("shown", false).put("reason", error.message ?: "notify_failed"))
    }
  }

  @PluginMethod
  fun cancelNotification(call: PluginCall) {
    // all=true cancels every notification from this app and ignores any id or tag.
    if (call.getBoolean("all") == true) {
      NotificationManagerCompat.from(context).cancelAll()
      call.resolve(JSObject().put("cancelled", true).put("all", true))
      return
    }
    val notificationId = call.getInt("id")
    val tag = call.getString("tag")?.trim()?.takeIf { it.isNotEmpty() }
    // A tag without an id cancels nothing and resolves cancelled false.
    if (notificationId != null) {
      if (tag != null) NotificationManagerCompat.from(context).cancel(tag, notificationId)
      else NotificationManagerCompat.from(context).cancel(notificationId)
      call.resolve(JSObject().put("cancelled", true).put("id", notificationId))
      return
    }
    call.resolve(JSObject().put("cancelled", false))
  }

  /** Returns and clears any deep link captured from a notification tap. */
  @PluginMethod
  fun getPendingDeepLink(call: PluginCall) {
    // getAndSet makes each captured link readable once; a second call returns an empty string.
    val link = pendingDeepLinkRef.getAndSet(null)
    call.resolve(JSObject().put("link", link ?: ""))
  }
}
