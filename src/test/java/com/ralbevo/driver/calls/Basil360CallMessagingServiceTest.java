/*
 * Robolectric tests that act as Play services for the app's call messaging: deliver resolves
 * whichever service handles the MESSAGING_EVENT action, feeds it a RemoteMessage built from
 * key/value pairs and returns the notification posted under id 360911. answer fires that
 * notification's content intent and returns the URI of the activity it starts. Every test shares
 * the runtime's Application and NotificationManager, so a channel created before deliver is
 * already there when the service runs.
 */
package com.ralbevo.driver.calls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.ralbevo.driver.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Basil360CallMessagingServiceTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

  /** Plays Play services: finds the service by its MESSAGING_EVENT filter and hands it a message. */
  private Notification deliver(String... keyValues) throws Exception {
    Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
    ResolveInfo info = app.getPackageManager().resolveService(event, 0);
    // Resolving by filter follows whatever service the manifest registers; if none matches, info
    // is null and this line throws.
    Class<? extends Service> type = Class.forName(info.serviceInfo.name).asSubclass(Service.class);
    RemoteMessage.Builder message = new RemoteMessage.Builder("sender@fcm.googleapis.com");
    // Arguments are read in pairs, so an odd count throws ArrayIndexOutOfBoundsException on the
    // last key.
    for (int i = 0; i < keyValues.length; i += 2) message.addData(keyValues[i], keyValues[i + 1]);
    ((FirebaseMessagingService) Robolectric.buildService(type, event).create().get()).onMessageReceived(message.build());
    // Null when the service posted nothing under this id.
    return shadowOf(nm).getNotification(360911);
  }

  private String answer(Notification n) throws Exception {
    n.contentIntent.send();
    Intent started = shadowOf(app).getNextStartedActivity();
    // The answer intent must be an explicit ACTION_VIEW scoped to the app's own package; only its
    // data URI is returned.
    assertEquals(Intent.ACTION_VIEW, started.getAction());
    assertEquals("com.ralbevo.driver", started.getPackage());
    return started.getDataString();
  }

  @Test
  public void inviteShowsIncomingCall() throws Exception {
    Notification n = deliver("type", "VOICE_CALL_INVITE", "callerName", "Ann", "conversationTitle", "Load 7");

    assertEquals("Voice Calls", nm.getNotificationChannel("basil360-calls").getName());
    assertEquals("basil360-calls", n.getChannelId());
    assertEquals("Incoming Dispatch Call", n.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("Ann is calling", n.extras.getString(Notification.EXTRA_TEXT));
    assertEquals("Load 7", n.extras.getString(Notification.EXTRA_SUB_TEXT));
    assertEquals(R.mipmap.ic_launcher, n.getSmallIcon().getResId());
    assertEquals("Decline", n.actions[0].title);
    assertEquals("Answer", n.actions[1].title);
  }

  @Test
  public void onlyInvitesPostACall() throws Exception {
    // A non-invite type posts nothing, yet a route of "Voice_Call" with no type, in mixed case,
    // still counts as a call.
    assertNull(deliver("type", "CHAT_MESSAGE", "route", "chat"));
    assertEquals("Incoming Dispatch Call",
        deliver("route", "Voice_Call").extras.getString(Notification.EXTRA_TITLE));
  }

  @Test
  public void answerOpensCallInApp() throws Exception {
    Notification n = deliver("type", "voice_call_invite", "callId", "c1", "conversationId", "v 2",
        "loadId", "L9", "callerName", "Ann", "conversationTitle", "Load 7");

    assertSame(n.contentIntent, n.fullScreenIntent);
    assertSame(n.contentIntent, n.actions[1].actionIntent);
    // Query order is fixed, with loadId last, and the space in "v 2" is form-encoded as "+".
    assertEquals("basil360driver://calls/incoming?callId=c1&conversationId=v+2&callerName=Ann"
        + "&conversationTitle=Load+7&loadId=L9", answer(n));
  }

  @Test
  public void blankOrNullFieldsFallBack() throws Exception {
    Notification n = deliver("type", "VOICE_CALL_INVITE", "callerName", "null", "conversationTitle", " ",
        "loadId", "NULL");

    assertEquals("Dispatch is calling", n.extras.getString(Notification.EXTRA_TEXT));
    // Whitespace-only values and "null" in any case count as missing: the caller becomes
    // "Dispatch", the title "BASIL360 Dispatch Call", loadId is dropped, and callId and
    // conversationId stay as empty parameters.
    assertEquals("basil360driver://calls/incoming?callId=&conversationId=&callerName=Dispatch"
        + "&conversationTitle=BASIL360+Dispatch+Call", answer(n));
  }

  @Test
  public void existingChannelIsKept() throws Exception {
    // The pre-made channel's name differs from the service's own, so a recreated channel would
    // show up in the assertion.
    nm.createNotificationChannel(new NotificationChannel("basil360-calls", "Set by user", NotificationManager.IMPORTANCE_LOW));
    deliver("type", "VOICE_CALL_INVITE");
    assertEquals("Set by user", nm.getNotificationChannel("basil360-calls").getName());
  }

  @Test
  public void declineRemovesCall() throws Exception {
    deliver("type", "VOICE_CALL_INVITE").actions[0].actionIntent.send();
    // The decline result only takes effect once the main looper runs, so it is drained before the
    // check.
    shadowOf(Looper.getMainLooper()).idle();
    assertNull(shadowOf(nm).getNotification(360911));
  }
}
