package com.brilarix.airtunes.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.brilarix.airtunes.NamedThreadFactory;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Receives the notification's STOP and PLAY broadcasts for the service: STOP stops streaming, PLAY
 * reconnects the last connected speakers. Both run on the executor, off the main thread.
 */
final class ActionReceiverRegistrar {
    final Context context;
    final ExecutorService executor = Executors.newSingleThreadExecutor(new NamedThreadFactory("NotificationActions", true));
    final BroadcastReceiver receiver;

    ActionReceiverRegistrar(final AllStreamServiceImpl service) {
        this.context = service;
        this.receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final ForegroundNotifier.NotificationAction action = ForegroundNotifier.NotificationAction.parse(intent.getAction());
                executor.submit(new Runnable() {
                    @Override
                    public void run() {
                        if (action == ForegroundNotifier.NotificationAction.STOP) {
                            service.stopServer();
                        } else if (action == ForegroundNotifier.NotificationAction.PLAY) {
                            service.reconnectLastSpeakers();
                        }
                    }
                });
            }
        };
        IntentFilter filter = new IntentFilter(ForegroundNotifier.NotificationAction.STOP.name());
        filter.addAction(ForegroundNotifier.NotificationAction.PLAY.name());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }
}
