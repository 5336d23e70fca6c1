/*
 * Handles the host's fire-setting broadcast. Any other action is logged and dropped. Otherwise the
 * intent and its bundle go through IntentChecker, and a bundle that TaskBundles accepts starts
 * TaskExecutionService with all the incoming extras copied over.
 */
package com.brilarix.airtunes.android.automation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.brilarix.airtunes.Loggers;

import org.slf4j.Logger;

public final class FireReceiver extends BroadcastReceiver {

  private final Logger log = Loggers.getLogger(getClass());

  @Override
  public final void onReceive(final Context context, final Intent intent) {
    // Comparing from the literal also sends a null action to the error branch.
    if (!"com.twofortyfouram.locale.intent.action.FIRE_SETTING".equals(intent.getAction())) {
      log.error("Received unexpected Intent action {}", intent.getAction());
      return;
    }
    IntentChecker.checkIntent(intent);
    Bundle localeExtraBundle = intent.getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");
    IntentChecker.checkBundle(localeExtraBundle);
    if (TaskBundles.isValidBundle(localeExtraBundle)) {
      final Intent i = new Intent(context, TaskExecutionService.class);
      i.putExtras(intent);
      context.startService(i);
    }
  }

}
