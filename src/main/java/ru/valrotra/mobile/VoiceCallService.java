/*
 * Shows an ongoing notification for a voice room and keeps the app running as a foreground service
 * while the room is open. show starts the service with the room name and microphone flag as
 * extras, and onStartCommand builds the notification from them on every start. hide stops the
 * service. Because every start calls startForeground with id 17, calling show again replaces the
 * existing notification with the new room name and microphone text.
 */
package ru.valrotra.mobile;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

/** Держит голосовую комнату на переднем плане с постоянным уведомлением. */
public final class VoiceCallService extends Service {
    private static final String CHANNEL = "iris_voice";
    private static final String ROOM = "room";
    private static final String MICROPHONE = "microphone";

    static void show(Context context, String roomName, boolean microphone) {
        context.startForegroundService(new Intent(context, VoiceCallService.class)
                .putExtra(ROOM, roomName)
                .putExtra(MICROPHONE, microphone));
    }

    static void hide(Context context) {
        context.stopService(new Intent(context, VoiceCallService.class));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent carries no room name or microphone flag, so the service stops instead of
        // posting a notification without them.
        if (intent == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // The channel is created on every start, so it exists before the first notification is
        // posted to it.
        getSystemService(NotificationManager.class)
                .createNotificationChannel(new NotificationChannel(
                        CHANNEL, "Голосовые комнаты Айрис",
                        NotificationManager.IMPORTANCE_LOW));
        // SINGLE_TOP with CLEAR_TOP makes a tap on the notification return to the existing
        // MainActivity instead of opening a second copy.
        PendingIntent open = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class).addFlags(
                        Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP),
                PendingIntent.FLAG_IMMUTABLE);
        boolean microphone = intent.getBooleanExtra(MICROPHONE, false);
        Notification notification = new Notification.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.ic_btn_speak_now)
                .setContentTitle("Айрис · " + intent.getStringExtra(ROOM))
                .setContentText(microphone ? "Микрофон включён" : "Ты слушаешь голосовую комнату")
                .setContentIntent(open)
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .build();
        // From Android R on, the foreground type states the work being done, and it includes
        // microphone use only when the microphone flag is set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            int type = microphone
                    ? ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
                            | ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
                    : ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK;
            try {
                startForeground(17, notification, type);
            } catch (SecurityException e) {
                // Без доступа к микрофону остаёмся только на воспроизведении.
                startForeground(17, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
            }
        } else {
            startForeground(17, notification);
        }
        // START_NOT_STICKY means the system does not recreate the service after killing it, so
        // only a new show call brings the notification back.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
