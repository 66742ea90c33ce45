/*
 * Cancels the incoming-call notification with ID 360911 on any broadcast it receives, without
 * checking the action; the ID must match the one the messaging service posts under.
 */
package com.ralbevo.driver.calls;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Basil360CallActionReceiver extends BroadcastReceiver {
  private static final int CALL_NOTIFICATION_ID = 360911;

  @Override
  public void onReceive(Context context, Intent intent) {
    NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    if (nm != null) nm.cancel(CALL_NOTIFICATION_ID);
  }
}
