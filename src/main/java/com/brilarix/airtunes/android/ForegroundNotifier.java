/*
 * Keeps the app's foreground-service notification in step with which streaming protocols are
 * active and whether the service is connecting, disconnected or idle. Each public setter is
 * synchronized and changes one flag, then usually calls updateNotification. updateNotification
 * picks one state in fixed priority (active, connecting, disconnected, else none) and either
 * rebuilds the custom RemoteViews notification through showNotification or removes it. Every shown
 * notification is posted through startForeground with the same id, so each update replaces the
 * previous one. The play and stop buttons send broadcasts, and the exit button and the
 * notification body open MainActivity.
 */
package com.brilarix.airtunes.android;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Build;
import android.view.View;
import android.widget.RemoteViews;

public final class ForegroundNotifier {
    private final Service service;
    private final int playButtonId;
    private final int stopButtonId;
    /**
     * Shared state read by updateNotification and showNotification; it is guarded by the
     * synchronized setters, and the constructor is the only unsynchronized writer.
     */
    private boolean airplayActive, dlnaActive, castActive, disconnected, connecting, idle;

    /**
     * A forceUpdate of true sets disconnected, so the immediate update, with no protocol active
     * and not connecting, shows the disconnected notification at once.
     */
    ForegroundNotifier(final Service service, final boolean forceUpdate) {
        this.service = service;
        this.disconnected = forceUpdate;
        // Lollipop and later use separate button views in the notification layout, so the ids are
        // chosen once here and used for both click wiring and visibility.
        this.playButtonId = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) ? R.id.playLollipop : R.id.play;
        this.stopButtonId = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) ? R.id.stopLollipop : R.id.stop;

        // On Android O and later a notification must belong to a channel, so the channel is
        // created before any notification is posted; showNotification repeats the same channel id
        // string.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final String NOTIFICATION_CHANNEL_ID = "com.brilarix.airtunes.android.NotificationChannel";
            final String channelName = "AllStream Notification";
            final NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_LOW);
            final NotificationManager manager = (NotificationManager)service.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(chan);
        }
        if (forceUpdate) {
            this.updateNotification();
        }
    }

    /**
     * The broadcast's action is the enum constant name, so a receiver can map it back with
     * NotificationAction.parse.
     */
    private PendingIntent actionIntent(final NotificationAction action) {
        return PendingIntent.getBroadcast(this.service, 0, new Intent(action.name()), 0);
    }

    private String getString(final int id) {
        return this.service.getString(id);
    }

    /**
     * Builds the custom view, sets button visibility from the current flags and posts the result
     * as the foreground notification, using the channel builder on O and later and a plain
     * Notification object on older versions.
     */
    private void showNotification(final String tickerText, final String text, final int iconId, final int attr) {
        final RemoteViews contentView = new RemoteViews(this.service.getPackageName(), R.layout.notification);
        final int theme = ThemeUtils.getThemeResId(this.service);
        // Resolves the themed attribute, such as the running or waiting icon, to a drawable id in
        // the current app theme; the id is 0 if the theme does not define it, and recycle returns
        // the TypedArray to the system.
        final TypedArray a = this.service.getTheme().obtainStyledAttributes(theme, new int[]{attr});
        final int resourceId = a.getResourceId(0, 0);
        a.recycle();
        contentView.setImageViewResource(R.id.notification_image, resourceId);
        contentView.setTextViewText(R.id.notification_title, this.getString(R.string.app_name));
        contentView.setTextViewText(R.id.notification_text, text);
        contentView.setOnClickPendingIntent(this.stopButtonId, this.actionIntent(NotificationAction.STOP));
        contentView.setOnClickPendingIntent(this.playButtonId, this.actionIntent(NotificationAction.PLAY));
        contentView.setOnClickPendingIntent(R.id.exit, this.activityIntent(NotificationAction.EXIT));
        // Stop shows while streaming, play shows only when idle and nothing is active, and both
        // are hidden in every other state, such as connecting or disconnected.
        if (this.isActive()) {
            contentView.setViewVisibility(this.playButtonId, View.GONE);
            contentView.setViewVisibility(this.stopButtonId, View.VISIBLE);
        } else if (this.idle) {
            contentView.setViewVisibility(this.stopButtonId, View.GONE);
            contentView.setViewVisibility(this.playButtonId, View.VISIBLE);
        } else {
            contentView.setViewVisibility(this.stopButtonId, View.GONE);
            contentView.setViewVisibility(this.playButtonId, View.GONE);
        }

        Notification notification;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final String NOTIFICATION_CHANNEL_ID = "com.brilarix.airtunes.android.NotificationChannel";
            final Notification.Builder builder = new Notification.Builder(this.service, NOTIFICATION_CHANNEL_ID);
            builder.setWhen(System.currentTimeMillis());
            builder.setTicker(tickerText);
            builder.setSmallIcon(iconId);
            builder.setContentIntent(this.activityIntent(null));
            builder.setCustomContentView(contentView);
            notification = builder.build();
        } else {
            notification = new Notification();
            notification.when = System.currentTimeMillis();
            notification.tickerText = tickerText;
            notification.icon = iconId;
            notification.contentIntent = this.activityIntent(null);
            // FLAG_NO_CLEAR keeps the notification from being cleared by the user on pre-O
            // devices.
            notification.flags |= Notification.FLAG_NO_CLEAR;
            notification.contentView = contentView;
        }
        // Foreground id 1 is reused on every call, so the system replaces the existing
        // notification in place.
        this.service.startForeground(1, notification);
    }

    /**
     * Passing null gives the plain launch intent used as the notification's content intent; EXIT
     * sets an action. Because the action is part of intent equality, the two PendingIntents stay
     * distinct even though both use request code 1.
     */
    private PendingIntent activityIntent(final NotificationAction action) {
        final Intent activityIntent = new Intent(this.service, MainActivity.class);
        activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (action != null) {
            activityIntent.setAction(action.name());
        }
        return PendingIntent.getActivity(this.service, 1, activityIntent, 0);
    }

    /**
     * With AirPlay and Cast active, the text is the AirPlay string, " + ", the Cast string, a
     * space and the connected string; the same text serves as ticker and body.
     */
    private void updateNotification() {
        if (this.isActive()) {
            final StringBuilder builder = new StringBuilder();
            if (this.airplayActive) {
                builder.append(this.getString(R.string.airplay));
            }
            if (this.dlnaActive) {
                if (builder.length() > 0) {
                    builder.append(" + ");
                }
                builder.append(this.getString(R.string.dlna));
            }
            if (this.castActive) {
                if (builder.length() > 0) {
                    builder.append(" + ");
                }
                builder.append(this.getString(R.string.cast));
            }
            builder.append(" ").append(this.getString(R.string.connected));
            final String text = builder.toString();
            this.showNotification(text, text, R.drawable.stat_allstream_running, R.attr.ic_themed_notification_running);
        } else if (this.connecting) {
            this.showNotification(this.getString(R.string.connecting_ticker), this.getString(R.string.connecting_notif_text), R.drawable.stat_allstream_waiting, R.attr.ic_themed_notification_waiting);
        } else if (this.disconnected) {
            this.showNotification(this.getString(R.string.disconnected_ticker), this.getString(R.string.disconnected_notif_text), R.drawable.stat_allstream_waiting, R.attr.ic_themed_notification_waiting);
        } else {
            this.removeNotification();
        }
    }

    /**
     * Only the three protocol flags count; connecting, disconnected and idle never make the
     * service active.
     */
    private boolean isActive() {
        return this.airplayActive || this.dlnaActive || this.castActive;
    }

    /**
     * Each call notifies only if that flag was set, so turning off two active protocols refreshes
     * the notification twice, and already-off protocols cause no refresh.
     */
    public synchronized void disableAll() {
        this.setProtocolActive(StreamType.AIRPLAY, false);
        this.setProtocolActive(StreamType.DLNA, false);
        this.setProtocolActive(StreamType.CAST, false);
    }

    /**
     * Refreshes only when the flag actually changes; AIRPLAY_IP_PORT matches no branch, so it
     * never changes any state.
     */
    public synchronized void setProtocolActive(final StreamType protocol, final boolean active) {
        if (protocol == StreamType.AIRPLAY && this.airplayActive != active) {
            this.airplayActive = active;
            this.updateNotification();
        } else if (protocol == StreamType.DLNA && this.dlnaActive != active) {
            this.dlnaActive = active;
            this.updateNotification();
        } else if (protocol == StreamType.CAST && this.castActive != active) {
            this.castActive = active;
            this.updateNotification();
        }
    }

    /**
     * While any protocol is active the flag is only stored, and the streaming notification stays;
     * otherwise true shows the disconnected notification and false removes it directly.
     */
    public synchronized void setDisconnected(final boolean disconnected) {
        this.disconnected = disconnected;
        if (!this.isActive()) {
            if (disconnected) {
                this.updateNotification();
            } else {
                this.removeNotification();
            }
        }
    }

    public synchronized void removeNotification() {
        // Passing true also removes the notification from the status bar.
        this.service.stopForeground(true);
    }

    /**
     * Repeated calls with the same value do nothing, and while a protocol is active the change is
     * stored without redrawing.
     */
    public synchronized void setConnecting(final boolean connecting) {
        final boolean updateNotification = this.connecting != connecting;
        this.connecting = connecting;
        if (!this.isActive() && updateNotification) {
            this.updateNotification();
        }
    }

    /**
     * Always redraws, because idle changes only button visibility and the state flags decide
     * whether a notification is shown at all.
     */
    public synchronized void setIdle(final boolean idle) {
        this.idle = idle;
        this.updateNotification();
    }

    public enum NotificationAction {
        EXIT,
        STOP,
        PLAY;

        /**
         * Returns null for a null or unrecognised action name instead of throwing, so callers can
         * pass any intent action straight in.
         */
        public static NotificationAction parse(final String name) {
            if (name == null) {
                return null;
            }
            try {
                return NotificationAction.valueOf(name);
            } catch (final IllegalArgumentException iaex) {
                return null;
            }
        }
    }
}
