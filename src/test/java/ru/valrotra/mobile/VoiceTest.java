/*
 * Drives voice rooms end to end through the UI using Robolectric's audio shadows. A second member
 * joined through IrisConnection sends and receives frames via the shared server. A listener on
 * ShadowAudioTrack records what the phone plays, and a fake AudioRecord source feeds the
 * microphone. The notification is checked by rebuilding VoiceCallService from the last intent
 * MainActivity started.
 */
package ru.valrotra.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Looper;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

@RunWith(RobolectricTestRunner.class)
public class VoiceTest extends ServerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every buffer the app writes to an AudioTrack, in order.
     */
    private final List<byte[]> played = new CopyOnWriteArrayList<>();
    private final ShadowAudioTrack.OnAudioDataWrittenListener speaker = (track, data, format) -> played.add(data);

    @After public void quiet() {
        // Both registrations are made through static shadow methods, so they are removed here to
        // keep them out of later tests.
        ShadowAudioTrack.removeAudioDataListener(speaker);
        ShadowAudioRecord.clearSource();
    }

    /** The notification VoiceCallService shows for the intent MainActivity sent last. */
    private Notification notification() {
        Intent sent = null;
        // Drains the started-service queue and keeps the last intent, so the notification reflects
        // the latest state change.
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) sent = next;
        // Running create and one start command produces the foreground notification for that
        // intent.
        VoiceCallService service = Robolectric.buildService(VoiceCallService.class, sent).create().startCommand(0, 1).get();
        return shadowOf(service).getLastForegroundNotification();
    }

    private Phone inRoom(String nick) {
        Phone phone = Phone.launch();
        phone.signIn(nick, "voice-password", true);
        phone.awaitSignedIn();
        phone.tap("Гостиная");
        phone.awaitText("Вы слушаете комнату");
        return phone;
    }

    private static byte[] packet(int room, int sample) {
        // A client frame is the room byte followed by 320 samples. Received frames additionally
        // start with the 8-byte sender.
        byte[] frame = new byte[641];
        frame[0] = (byte) room;
        for (int i = 1; i < frame.length; i += 2) {
            frame[i] = (byte) sample;
            frame[i + 1] = (byte) (sample >> 8);
        }
        return frame;
    }

    private boolean heard(int sample) {
        for (byte[] data : played)
            if (data.length > 2 && (data[0] & 0xff | data[1] << 8) == sample && (data[data.length - 2] & 0xff | data[data.length - 1] << 8) == sample)
                return true;
        return false;
    }

    /** J8 and J10: join, hear the others mixed at 48 kHz, count, switch the speaker, leave. */
    @Test public void joinHearSwitchAndLeave() throws Exception {
        ShadowAudioTrack.addAudioDataListener(speaker);
        String nick = nick("Голос");
        Phone phone = inRoom(nick);
        Notification shown = notification();
        assertEquals("Айрис · Гостиная", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Ты слушаешь голосовую комнату", shown.extras.getString(Notification.EXTRA_TEXT));

        Member other = member(phone, nick("Собеседник"));
        other.link.joinRoom(0);
        phone.await("member joined", () -> other.voice == 0);
        phone.tap("Каналы");
        // The channel list shows the member count out of 8, now 2 with the other member.
        phone.awaitText("Гостиная   ·   2 / 8");
        phone.tap("Комната");
        // Unmuting must succeed before frames are sent. Six frames fill a speaker's queue in
        // VoicePcm, so the mixer has data beyond the one-frame wait.
        assertTrue(other.link.setMuted(false));
        for (int i = 0; i < 6; i++) other.link.sendVoice(packet(0, 1234));
        phone.await("the member heard", () -> heard(1234));
        // 1920 bytes are 960 samples: one 320-sample frame resampled threefold to 48 kHz.
        assertEquals(1920, played.get(played.size() - 1).length);

        AudioManager audio = app.getSystemService(AudioManager.class);
        // Output starts on the loudspeaker. Tapping the output row switches to system output.
        assertTrue(audio.isSpeakerphoneOn());
        phone.tap("Вывод · динамик телефона");
        assertFalse(audio.isSpeakerphoneOn());
        assertTrue(phone.hasText("Вывод · системный"));

        phone.tap("Каналы");
        // Pressing back on the channel list moves the task to the background instead of finishing
        // it.
        phone.activity.onBackPressed();
        assertTrue(shadowOf(phone.activity).isTaskMovedToBack());

        phone.tap("Комната");
        phone.tap("Выйти из комнаты");
        phone.tap("Каналы");
        phone.awaitText("Гостиная   ·   1 / 8");
        // Leaving the room stops the foreground service.
        assertEquals(VoiceCallService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        phone.controller.pause().stop().destroy();

        // A new activity, started after the old one was destroyed, still starts with system
        // output, so the choice outlives the activity.
        Phone next = inRoom(nick("Тише"));
        assertFalse(audio.isSpeakerphoneOn());
        assertTrue(next.hasText("Вывод · системный"));
    }

    /** J9: the microphone asks first, then sends captured frames until it is off; a refusal keeps listening. */
    @Test public void microphoneSpeaksWhileOn() throws Exception {
        // The fake microphone returns -700 everywhere and sleeps 20 ms per read, pacing capture
        // close to real time.
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                java.util.Arrays.fill(data, offset, offset + size, (short) -700);
                try {
                    Thread.sleep(20);
                } catch (InterruptedException stopped) {
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
        Phone phone = inRoom(nick("Микрофон"));
        Member other = member(phone, nick("Слушатель"));
        other.link.joinRoom(0);
        phone.await("member joined", () -> other.voice == 0);

        phone.tap("Включить микрофон");
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(phone.activity).getLastRequestedPermission().requestedPermissions[0]);
        assertTrue(phone.hasText("Запрос разрешения…"));
        // Delivers a refusal directly. The room must stay in listening mode.
        phone.activity.onRequestPermissionsResult(31, new String[] {Manifest.permission.RECORD_AUDIO},
            new int[] {PackageManager.PERMISSION_DENIED});
        phone.idle();
        assertTrue(phone.hasText("Вы продолжаете слушать."));
        assertTrue(phone.hasText("Вы слушаете комнату"));

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        phone.tap("Включить микрофон");
        // Once permission is granted, the tap starts capture without asking, and the service
        // notification changes to the microphone-on text.
        assertEquals("Микрофон включён", notification().extras.getString(Notification.EXTRA_TEXT));
        phone.await("frames heard", () -> other.audio.size() >= 5);
        byte[] heard = other.audio.get(0);
        // Received frames carry the 8-byte sender, room 0 at index 8, and the first captured
        // sample at indexes 9 and 10.
        assertEquals(649, heard.length);
        assertEquals(0, heard[8]);
        assertEquals(-700, (short) (heard[9] & 0xff | heard[10] << 8));

        phone.tap("Выключить микрофон");
        assertEquals("Ты слушаешь голосовую комнату", notification().extras.getString(Notification.EXTRA_TEXT));
        // The first wait lets frames already in flight arrive. The count must then stay the same
        // for 300 ms.
        Thread.sleep(200);
        int count = other.audio.size();
        Thread.sleep(300);
        assertEquals(count, other.audio.size());
    }

    /** J8: a join the server never confirms ends after 12 s. */
    @Test public void unconfirmedJoinEnds() {
        Phone phone = Phone.launch();
        phone.signIn(nick("Ждун"), "wait-password", true);
        phone.awaitSignedIn();
        // The tap and the 12 s advance happen while this thread holds the server object's monitor.
        // The test relies on that to keep the join from being confirmed before the timeout.
        synchronized (server) {
            phone.tap("За игрой");
            assertTrue(phone.hasText("Подключение…"));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
        }
        // After the timeout, the error is shown and the phone is back on the sign-in form.
        assertTrue(phone.hasText("Сервер не подтвердил голосовую комнату. Войдите ещё раз."));
        assertTrue(phone.hasText("Войти в мир Айрис"));
    }
}
