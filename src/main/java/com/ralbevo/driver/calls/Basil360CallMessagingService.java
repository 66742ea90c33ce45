/*
 * Turns Firebase data messages that announce a voice call into a ringing call notification.
 * onMessageReceived filters the payload, then showIncomingCall makes sure the channel exists,
 * builds a deep-link URI and posts one notification. Its tap, full-screen and Answer actions open
 * that link. Decline broadcasts to Basil360CallActionReceiver, which cancels by the shared ID
 * 360911.
 */
package com.ralbevo.driver.calls;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.net.URLEncoder;
import java.util.Map;

public class Basil360CallMessagingService extends FirebaseMessagingService {
  private static final String CHANNEL_ID = "basil360-calls";
  private static final int CALL_NOTIFICATION_ID = 360911;

  @Override
  public void onMessageReceived(RemoteMessage message) {
    Map<String, String> data = message.getData();
    String type = value(data, "type");
    String route = value(data, "route");
    // Either marker is enough, and both compare case-insensitively: type "chat" with route
    // "VOICE_CALL" still rings, and anything else is dropped silently.
    if (!"VOICE_CALL_INVITE".equalsIgnoreCase(type) && !"voice_call".equalsIgnoreCase(route)) return;
    showIncomingCall(data);
  }

  private void showIncomingCall(Map<String, String> data) {
    createCallChannel();

    String callId = value(data, "callId");
    String conversationId = value(data, "conversationId");
    String loadId = value(data, "loadId");
    String callerName = fallback(value(data, "callerName"), "Dispatch");
    String title = fallback(value(data, "conversationTitle"), "BASIL360 Dispatch Call");
    // Caller and title fall back to fixed text when they are absent, blank or the literal "null",
    // so neither the notification nor the link carries an empty name.
    Uri uri = buildCallUri(callId, conversationId, loadId, callerName, title);

    Intent launchIntent = new Intent(Intent.ACTION_VIEW, uri);
    // Pinning the package keeps the custom-scheme link from resolving to another app's activity.
    launchIntent.setPackage(getPackageName());
    launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

    // This one pending intent backs the tap, the full-screen launch and the Answer button, so all
    // three open the same call screen.
    PendingIntent contentIntent = PendingIntent.getActivity(
        this,
        1001,
        launchIntent,
        immutableFlag() | PendingIntent.FLAG_UPDATE_CURRENT
    );

    Intent declineIntent = new Intent(this, Basil360CallActionReceiver.class);
    declineIntent.setAction("com.ralbevo.driver.calls.DECLINE");
    PendingIntent declinePendingIntent = PendingIntent.getBroadcast(
        this,
        1002,
        declineIntent,
        PendingIntent.FLAG_UPDATE_CURRENT | immutableFlag()
    );

    // Ongoing and not auto-cancelled, so it stays until it is cancelled by ID. The pattern waits 0
    // ms, then buzzes 700, pauses 250, buzzes 700, pauses 250 and buzzes 1000, about 2.9 s in all.
    NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
        .setSmallIcon(getApplicationInfo().icon)
        .setContentTitle("Incoming Dispatch Call")
        .setContentText(callerName + " is calling")
        .setSubText(title)
        .setCategory(NotificationCompat.CATEGORY_CALL)
        .setPriority(NotificationCompat.PRIORITY_MAX)
        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        .setOngoing(true)
        .setAutoCancel(false)
        .setSound(Settings.System.DEFAULT_RINGTONE_URI)
        .setVibrate(new long[] { 0L, 700L, 250L, 700L, 250L, 1000L })
        .setContentIntent(contentIntent)
        .setFullScreenIntent(contentIntent, true)
        .addAction(android.R.drawable.ic_menu_close_clear_cancel, "Decline", declinePendingIntent)
        .addAction(android.R.drawable.ic_menu_call, "Answer", contentIntent);

    // A fixed ID means a second invite replaces the current call notification instead of stacking
    // another one.
    NotificationManagerCompat.from(this).notify(CALL_NOTIFICATION_ID, builder.build());
  }

  private Uri buildCallUri(String callId, String conversationId, String loadId, String callerName, String title) {
    StringBuilder sb = new StringBuilder();
    sb.append("basil360driver://calls/incoming?callId=").append(enc(callId));
    sb.append("&conversationId=").append(enc(conversationId));
    sb.append("&callerName=").append(enc(callerName));
    sb.append("&conversationTitle=").append(enc(title));
    // The load parameter is left out rather than sent empty; value() turns a missing key into "",
    // which the length check catches.
    if (loadId != null && loadId.length() > 0 && !"null".equalsIgnoreCase(loadId)) {
      sb.append("&loadId=").append(enc(loadId));
    }
    return Uri.parse(sb.toString());
  }

  private void createCallChannel() {
    // Channels exist only from Android 8.0; earlier releases use the sound, vibration and priority
    // set on the builder.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    // The channel is created once; the system keeps an existing channel's importance and sound, so
    // edits below do not reach devices that already have it.
    if (nm == null || nm.getNotificationChannel(CHANNEL_ID) != null) return;

    NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Voice Calls", NotificationManager.IMPORTANCE_HIGH);
    channel.setDescription("Incoming BASIL360 dispatch voice calls");
    channel.setLockscreenVisibility(android.app.Notification.VISIBILITY_PUBLIC);
    channel.enableVibration(true);
    channel.setVibrationPattern(new long[] { 0L, 700L, 250L, 700L, 250L, 1000L });
    channel.enableLights(true);
    channel.setLightColor(Color.rgb(212, 175, 55));
    AudioAttributes audioAttributes = new AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
        .build();
    channel.setSound(Settings.System.DEFAULT_RINGTONE_URI, audioAttributes);
    nm.createNotificationChannel(channel);
  }

  /**
   * A missing key comes back as "", so callers never handle null.
   */
  private static String value(Map<String, String> data, String key) {
    String v = data.get(key);
    return v == null ? "" : v;
  }

  /**
   * For example "  " or "NULL" yields f, while " x " is returned untrimmed.
   */
  private static String fallback(String v, String f) {
    return v == null || v.trim().isEmpty() || "null".equalsIgnoreCase(v) ? f : v;
  }

  /**
   * Empty or "null" values encode as nothing, giving e.g. "callId=". Spaces become "+", so "Night
   * Shift" becomes "Night+Shift". UTF-8 is always supported, so the catch is not expected to run.
   */
  private static String enc(String value) {
    try {
      return URLEncoder.encode(fallback(value, ""), "UTF-8");
    } catch (Exception e) {
      return "";
    }
  }

  /**
   * Both pending intents are immutable, so whoever fires them cannot alter the launch or decline
   * intent.
   */
  private static int immutableFlag() {
    return PendingIntent.FLAG_IMMUTABLE;
  }
}
