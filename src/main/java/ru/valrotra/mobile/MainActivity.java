/*
 * Runs the login screen and the signed-in voice session for the app. submit checks the nickname
 * and password, then connect opens a Session; the Session's IrisConnection and VoiceAudio
 * callbacks reach the main thread through Session.post, and disconnect or unavailable tear it
 * down. Most fields are read and written on the main thread, while session is also read directly
 * in onAudio and onCaptured. After an outage, unavailable records an Outage and schedules the
 * retry runnable, which probes the server before reconnecting with backoff. Visibility gates most
 * actions: onStop cancels retries and may close an idle session, and onStart resumes retrying.
 */
package ru.valrotra.mobile;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class MainActivity extends Activity implements VoiceScreen.Actions {
    /**
     * Request code for the microphone permission; onRequestPermissionsResult ignores any other
     * code.
     */
    private static final int REQUEST_MIC = 31;
    /**
     * Sentinel room index meaning "not in a room"; real rooms are indexes of at least 0 into
     * VoiceScreen.ROOMS.
     */
    private static final int OUTSIDE = -1;
    private final Handler main = new Handler(Looper.getMainLooper());
    private SharedPreferences prefs;
    private VoiceScreen screen;
    private boolean speaker;
    private boolean registering;
    /**
     * Volatile because onAudio and onCaptured compare against it without posting to the main
     * thread.
     */
    private volatile Session session;
    private boolean visible;
    /**
     * When true, onStart restarts the outage clock and posts retry, so a lost or restored login
     * reconnects once the screen is visible again.
     */
    private boolean reopenAfterLoss;
    private boolean remembering;
    private String retryNick;
    private String retryPassword;
    private boolean retryRegistration;
    private boolean probing;
    /**
     * Together with permissionRoom, records which session and room asked for the microphone
     * permission; while it is set, microphone() ignores taps.
     */
    private Session permissionOwner;
    private Outage outage;
    /**
     * Delay in seconds before the next retry; scheduleRetry doubles it up to 16.
     */
    private int retrySeconds = 1;
    private int permissionRoom = OUTSIDE;
    /**
     * Bumped by clearRetry so that a probe answer from an older cycle is discarded.
     */
    private int retryGeneration;
    /**
     * elapsedRealtime deadline before which outageClock shows the outage text instead of the
     * running duration.
     */
    private long alertUntil;
    private PhoneUpdates updates;
    private final Runnable retry = () -> {
        if (!visible || session != null || retryPassword == null || probing) return;
        probing = true;
        // Captured so the asynchronous probe answer can be matched against the cycle that started
        // it.
        final int generation = retryGeneration;
        IrisConnection.probe(ok -> main.post(() -> {
            // A newer retry cycle or a manual login supersedes this probe.
            if (generation != retryGeneration) return;
            probing = false;
            if (!visible || session != null || retryPassword == null) return;
            if (!ok) {
                scheduleRetry();
                return;
            }
            // The outage note is stopped and cleared before reconnecting, so the busy login state
            // is not overwritten every second.
            main.removeCallbacks(this.outageClock);
            screen.note(null);
            screen.loginBusy(true, registering);
            updates.beforeReconnect(() -> {
                // Conditions are checked again because visibility, session or credentials may
                // change while beforeReconnect runs.
                if (visible && session == null && retryPassword != null) connect();
            });
        }));
    };
    private final Runnable outageClock = new Runnable() {
        // Reposts itself every second while visible and an outage exists; for 5 seconds after an
        // outage it shows the outage text, then "connecting" with the elapsed duration.
        @Override public void run() {
            if (!visible || outage == null) return;
            screen.note(SystemClock.elapsedRealtime() < alertUntil
                ? outage.text() : "Подключение… · " + outage.duration());
            main.postDelayed(this, 1000);
        }
    };
    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        getWindow().setStatusBarColor(VoiceScreen.BASE);
        getWindow().setNavigationBarColor(VoiceScreen.BASE);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        prefs = getSharedPreferences("voice", MODE_PRIVATE);
        speaker = prefs.getBoolean("speaker", true);
        screen = new VoiceScreen(this, this);
        registering = state != null && state.getBoolean("register");
        // A recreated activity takes the nickname from its saved state; a fresh start takes the
        // last signed-in nickname from preferences.
        String restored = state == null ? prefs.getString("nickname", "") : state.getString("nickname", "");
        remembering = SessionResume.hasRemembered(prefs);
        // A login staged by take is preferred; the remembered login from restore is the fallback.
        JSONObject resumed = SessionResume.take(prefs);
        if (resumed == null) resumed = SessionResume.restore(prefs);
        if (resumed != null) {
            restored = resumed.optString("nick", "");
            String restoredPassword = resumed.optString("password", "");
            // Auto-reconnect is armed only when both nickname and password are non-empty;
            // reopenAfterLoss makes onStart post retry.
            if (!restored.isEmpty() && !restoredPassword.isEmpty()) {
                retryNick = restored;
                retryPassword = restoredPassword;
                registering = false;
                reopenAfterLoss = true;
            }
        }
        screen.login(registering, restored);
        screen.remember(remembering);
        updates = new PhoneUpdates(this, screen);
    }
    @Override public void submit() {
        if (session != null) return;
        String nick = screen.name(), password = screen.password();
        // Counts code points so a character outside the Basic Multilingual Plane counts once; for
        // example three such characters have length 6 but count as 3 and pass.
        int length = nick.codePointCount(0, nick.length());
        if (length < 3 || length > 24) {
            screen.note("Введите ник длиной от 3 до 24 символов.");
            return;
        }
        // The minimum is in code points and the maximum in UTF-8 bytes; 100 Cyrillic letters take
        // 200 bytes and pass, 130 take 260 and fail.
        if (password.codePointCount(0, password.length()) < 8 ||
            password.getBytes(StandardCharsets.UTF_8).length > 256) {
            screen.note("Пароль должен содержать минимум 8 символов и занимать до 256 байт.");
            return;
        }
        InputMethodManager input = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (input != null) input.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
        // clearRetry wipes the stored credentials and cancels any pending probe, so it must run
        // before the new credentials are stored.
        clearRetry();
        retryNick = nick;
        retryPassword = password;
        remembering = screen.remember();
        // Unticking "remember" erases any remembered login right away, before the connection is
        // even tried.
        if (!remembering) SessionResume.forget(prefs);
        retryRegistration = registering;
        screen.note(null);
        connect();
    }
    /**
     * session is assigned before link.connect so that callbacks posted by the new link pass the
     * session == this check; if opening throws, disconnect releases it.
     */
    private void connect() {
        try {
            Session opened = new Session();
            session = opened;
            screen.loginBusy(true, registering);
            opened.link.connect(retryNick, retryPassword, retryRegistration);
        } catch (RuntimeException error) {
            disconnect(detail(error, "Не удалось открыть подключение."));
        }
    }
    private void clearRetry() {
        // Invalidates any in-flight probe answer and resets the backoff to 1 second.
        retryGeneration++;
        probing = false;
        retryNick = null;
        retryPassword = null;
        retrySeconds = 1;
        reopenAfterLoss = false;
        outage = null;
        main.removeCallbacks(retry);
        main.removeCallbacks(outageClock);
    }
    /**
     * Stages the credentials only when both are known and either a reconnect is pending or the
     * current session has finished signing in.
     */
    void stageUpgradeLogin(int versionCode) {
        Session current = session;
        if (retryPassword != null && retryNick != null &&
            (reopenAfterLoss || current != null && current.signedIn)) {
            SessionResume.stage(prefs, versionCode, retryNick, retryPassword);
        }
    }
    void discardUpgradeLogin() {
        SessionResume.discard(prefs);
    }
    private void unavailable(Outage next) {
        // Non-null here because unavailable is only reached through Session.post, which runs only
        // while that session is current.
        Session failed = session;
        session = null;
        permissionOwner = null;
        permissionRoom = OUTSIDE;
        failed.release();
        // A planned outage replaces an unplanned one; otherwise the first outage is kept.
        if (outage == null || next.planned() && !outage.planned()) {
            outage = next;
            // The outage text stays visible for 5000 ms from now.
            alertUntil = SystemClock.elapsedRealtime() + 5000;
        }
        reopenAfterLoss = true;
        screen.login(registering, retryNick);
        screen.remember(remembering);
        screen.loginBusy(false, registering);
        main.removeCallbacks(outageClock);
        // Called directly so the note appears at once instead of one second later.
        outageClock.run();
        scheduleRetry();
    }
    /**
     * Successive outages give delays of 1, 2, 4, 8, 16, 16 seconds; nothing is scheduled while
     * hidden, and onStart restarts the cycle.
     */
    private void scheduleRetry() {
        if (!visible) return;
        main.removeCallbacks(retry);
        main.postDelayed(retry, retrySeconds * 1000L);
        retrySeconds = Math.min(retrySeconds * 2, 16);
    }
    @Override public void toggleRegistration() {
        if (session != null) return;
        registering = !registering;
        // Switching between login and registration drops any pending auto-reconnect and its
        // credentials.
        clearRetry();
        screen.login(registering, screen.name());
        screen.remember(remembering);
    }
    @Override protected void onActivityResult(int request, int result, Intent payload) {
        super.onActivityResult(request, result, payload);
        if (updates != null) updates.result(request, result, payload);
    }
    @Override public void openChannel(int room) {
        Session current = session;
        if (current == null || !current.signedIn) return;
        // A refused channel request is treated as a broken connection.
        if (!current.link.openChannel(room)) disconnect("Соединение прервано.");
    }
    @Override public boolean send(int room, String body, String nonce) {
        Session current = session;
        // Returns false when there is no signed-in session, without touching the link.
        return current != null && current.signedIn && current.link.post(room, body, nonce);
    }
    @Override public void onBackPressed() {
        // The screen may consume Back first. During a call the task moves to the background
        // instead of finishing, so the voice session keeps running.
        if (screen.back()) return;
        Session current = session;
        if (current != null && current.inVoice()) moveTaskToBack(true);
        else super.onBackPressed();
    }
    @Override public void logout() {
        new AlertDialog.Builder(this)
            .setTitle("Выйти из аккаунта?")
            .setNegativeButton("Отмена", null)
            .setPositiveButton("Выйти", (dialog, which) -> {
                // Both the remembered login and any staged upgrade login are erased;
                // disconnect(null) also clears the note.
                SessionResume.forget(prefs);
                SessionResume.discard(prefs);
                remembering = false;
                disconnect(null);
            })
            .show();
    }
    @Override public void join(int room) {
        Session current = session;
        // Ignored while a join or leave is in flight, or when the request is for the current room;
        // OUTSIDE means leave.
        if (!visible || current == null || !current.signedIn ||
            current.pending || room == current.room) return;
        current.notice = null;
        if (room >= 0) {
            try {
                // The call notification starts before local audio stops; if Android refuses it,
                // the user stays in the current room and sees a notice.
                VoiceCallService.show(this, VoiceScreen.ROOMS[room], false);
            } catch (RuntimeException error) {
                current.notice = "Android не разрешил запустить фоновую голосовую связь.";
                refresh();
                return;
            }
        }
        // stopAudio resets room to OUTSIDE before the request; expect then marks it pending until
        // onVoiceState confirms.
        current.stopAudio();
        if (room == OUTSIDE ? !current.link.leaveRoom() : !current.link.joinRoom(room)) {
            disconnect("Соединение прервано. Войдите ещё раз.");
            return;
        }
        current.expect(room);
        refresh();
    }
    @Override public void microphone() {
        Session current = session;
        if (!visible || current == null || !current.signedIn || current.room < 0 ||
            current.pending || permissionOwner != null) return;
        current.notice = null;
        // Turning off sets micOn false first so onCaptured stops forwarding frames, then mutes the
        // link before stopping capture; a failure to stop capture leaves the room.
        if (current.micOn) {
            current.micOn = false;
            current.link.setMuted(true);
            try {
                current.audio.setMicEnabled(false);
            } catch (Exception error) {
                current.interruptVoice(detail(error, "Не удалось выключить микрофон."));
                return;
            }
            VoiceCallService.show(this, VoiceScreen.ROOMS[current.room], false);
            refresh();
            return;
        }
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) !=
            PackageManager.PERMISSION_GRANTED) {
            // While permissionOwner equals the current session, refresh shows the permission as
            // pending, and further microphone taps are ignored.
            permissionOwner = current;
            permissionRoom = current.room;
            refresh();
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_MIC);
        } else {
            current.startMic();
        }
    }
    @Override public void onRequestPermissionsResult(
        int request,
        String[] permissions,
        int[] grants
    ) {
        super.onRequestPermissionsResult(request, permissions, grants);
        if (request != REQUEST_MIC) return;
        Session current = permissionOwner;
        int room = permissionRoom;
        // Cleared before the checks so that both stale and valid answers release the permission
        // lock.
        permissionOwner = null;
        permissionRoom = OUTSIDE;
        // Ignore the answer if the session or room changed while the dialog was open.
        if (!visible || current == null || current != session || current.pending ||
            current.room != room || room < 0) return;
        if (grants.length > 0 && grants[0] == PackageManager.PERMISSION_GRANTED) {
            current.startMic();
        } else {
            // After the user has chosen not to be asked again, the rationale check returns false,
            // so the notice points to the app settings instead.
            current.notice = shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO)
                ? "Вы продолжаете слушать комнату. Для передачи голоса разрешите доступ к микрофону."
                : "Вы продолжаете слушать. Включить микрофон можно в настройках приложения, в разделе «Разрешения».";
            refresh();
        }
    }
    @Override public void speaker() {
        Session current = session;
        if (!visible || current == null || current.room < 0 ||
            current.pending) return;
        try {
            // The flag and preference flip only after setSpeaker succeeds, so a failure leaves the
            // stored choice unchanged.
            current.audio.setSpeaker(!speaker);
            speaker = !speaker;
            prefs.edit().putBoolean("speaker", speaker).apply();
            current.notice = null;
        } catch (Exception error) {
            current.notice = detail(error, "Не удалось переключить вывод звука.");
        }
        refresh();
    }
    /**
     * Posted by onStop; releases a session that stayed hidden for a minute outside voice, and arms
     * reconnection on the next onStart if a password is still held.
     */
    private final Runnable closeIdleSession = () -> {
        Session current = session;
        if (!visible && current != null) {
            session = null;
            current.release();
            screen.login(registering, retryNick == null ? "" : retryNick);
            screen.remember(remembering);
            reopenAfterLoss = retryPassword != null;
        }
    };
    @Override protected void onStart() {
        super.onStart();
        visible = true;
        updates.start();
        // Returning within the minute keeps the idle session open.
        main.removeCallbacks(closeIdleSession);
        if (reopenAfterLoss) {
            main.removeCallbacks(outageClock);
            outageClock.run();
            main.removeCallbacks(retry);
            main.post(retry);
        }
    }
    @Override protected void onStop() {
        visible = false;
        updates.pause();
        main.removeCallbacks(retry);
        main.removeCallbacks(outageClock);
        // A permission dialog still open when the activity stops has its answer ignored, because
        // permissionOwner is null afterwards.
        permissionOwner = null;
        permissionRoom = OUTSIDE;
        Session current = session;
        // A session in voice or joining one is kept alive in the background; any other session is
        // closed after 60000 ms.
        if (current != null && !current.inVoice())
            main.postDelayed(closeIdleSession, 60000);
        super.onStop();
    }
    @Override protected void onDestroy() {
        updates.close();
        // Removes every posted runnable, including Session.post updates and expect timeouts, so
        // none touch the activity after it is destroyed.
        main.removeCallbacksAndMessages(null);
        Session current = session;
        session = null;
        if (current != null) current.release();
        super.onDestroy();
    }
    @Override protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        Session current = session;
        // A signed-in session saves the confirmed nickname; otherwise whatever is typed in the
        // field is saved.
        state.putString("nickname", current != null && current.signedIn
            ? current.nickname : screen.name());
        state.putBoolean("register", registering);
    }
    private void disconnect(String reason) {
        // A manual or fatal disconnect clears the retry credentials, so it never auto-reconnects,
        // unlike unavailable.
        clearRetry();
        Session current = session;
        session = null;
        main.removeCallbacks(closeIdleSession);
        permissionOwner = null;
        permissionRoom = OUTSIDE;
        if (current != null) {
            current.release();
            // A user who had signed in returns to the login mode with their nickname filled in.
            if (current.signedIn) {
                registering = false;
                screen.login(false, current.nickname);
                screen.remember(remembering);
            }
        }
        screen.loginBusy(false, registering);
        screen.note(reason);
    }
    private void refresh() {
        Session current = session;
        // Nothing is drawn before onWelcome, so the login screen keeps control of the note.
        if (current == null || !current.signedIn) return;
        screen.voiceState(current.room, current.requested, current.pending, current.micOn,
            speaker, permissionOwner == current,
            current.id, current.people);
        screen.note(current.notice);
    }
    /**
     * Wraps one connection attempt with its audio; callbacks from a session that is no longer
     * current are dropped by post or by direct session checks.
     */
    private final class Session implements IrisConnection.Listener, VoiceAudio.Listener {
        final VoiceAudio audio = new VoiceAudio(MainActivity.this, this);
        final IrisConnection link = new IrisConnection(this);
        /**
         * room is the confirmed room, requested the target of the latest join or leave, and
         * requestSequence counts expect calls.
         */
        int room = OUTSIDE, requested = OUTSIDE, requestSequence;
        boolean pending, signedIn;
        volatile boolean micOn;
        long id;
        String nickname = "", notice;
        List<IrisConnection.Member> people = Collections.emptyList();
        /**
         * True while in a room, or while a join to a room is awaiting confirmation.
         */
        boolean inVoice() { return room >= 0 || pending && requested >= 0; }
        // Runs the update on the main thread only while this session is still current.
        void post(Runnable update) {
            main.post(() -> { if (session == this) update.run(); });
        }
        void expect(int target) {
            requested = target;
            pending = true;
            // Only the timer of the latest request may fire: after a join and then a leave within
            // 12 seconds, the first timer sees sequence 1 against 2 and does nothing.
            final int sequence = ++requestSequence;
            main.postDelayed(() -> {
                if (session == this && pending && sequence == requestSequence)
                    disconnect("Сервер не подтвердил голосовую комнату. Войдите ещё раз.");
            }, 12000);
        }
        /**
         * Stops local audio but keeps the link open; release also closes the link and the audio
         * engine and hides the call notification.
         */
        void stopAudio() {
            permissionOwner = null;
            permissionRoom = OUTSIDE;
            micOn = false;
            room = OUTSIDE;
            audio.stop();
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            setVolumeControlStream(AudioManager.STREAM_MUSIC);
        }
        void release() {
            VoiceCallService.hide(MainActivity.this);
            micOn = false;
            link.close();
            audio.release();
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            setVolumeControlStream(AudioManager.STREAM_MUSIC);
        }
        void interruptVoice(String reason) {
            VoiceCallService.hide(MainActivity.this);
            stopAudio();
            notice = reason;
            // Asks the server to leave and waits for confirmation; if the leave cannot be sent,
            // the whole session is dropped.
            if (!link.leaveRoom()) { disconnect(reason); return; }
            expect(OUTSIDE);
            refresh();
        }
        void startMic() {
            // The call notification is switched to microphone mode first, then capture, then the
            // link is unmuted; micOn is set last so no frame is sent before the link is unmuted.
            if (!visible || room < 0 || pending || this != session) return;
            try {
                VoiceCallService.show(MainActivity.this, VoiceScreen.ROOMS[room], true);
                audio.setMicEnabled(true);
                if (!link.setMuted(false))
                    throw new IllegalStateException("Не удалось включить передачу голоса.");
                micOn = true;
                notice = null;
            } catch (Exception error) {
                micOn = false;
                try {
                    VoiceCallService.show(MainActivity.this, VoiceScreen.ROOMS[room], false);
                } catch (RuntimeException ignored) {}
                // On failure the steps are undone in reverse order; if capture cannot be stopped,
                // the session leaves the room.
                link.setMuted(true);
                try {
                    audio.setMicEnabled(false);
                } catch (Exception stopError) {
                    interruptVoice(detail(stopError, "Не удалось остановить микрофон."));
                    return;
                }
                notice = detail(error, "Микрофон недоступен.");
            }
            refresh();
        }
        @Override public void onWelcome(long userId, String name) {
            post(() -> {
                // The server's name replaces the typed one for later retries, and the retry state
                // is reset so the outage clock and backoff stop.
                id = userId;
                nickname = name;
                signedIn = true;
                registering = false;
                retryNick = name;
                retryRegistration = false;
                retrySeconds = 1;
                outage = null;
                reopenAfterLoss = false;
                main.removeCallbacks(outageClock);
                main.removeCallbacks(retry);
                screen.forgetPassword();
                // retryPassword is kept after the field is cleared, so later outages can reconnect
                // and the login can be remembered.
                if (remembering) SessionResume.remember(prefs, name, retryPassword);
                prefs.edit().putString("nickname", name).apply();
                screen.signedIn(name);
                screen.animateLogin(name);
                refresh();
            });
        }
        @Override public void onChat(String operation, JSONObject frame) {
            post(() -> screen.chatEvent(operation, frame));
        }
        @Override public void onPresence(List<IrisConnection.Member> members) {
            post(() -> { people = members; refresh(); });
        }
        @Override public void onVoiceState(int target) {
            post(() -> {
                pending = false;
                // A confirmation for a room other than the one requested causes a leave; the
                // notice is empty when the screen is hidden.
                if (target >= 0 && requested != target) {
                    interruptVoice(visible ? "Подключение к комнате отменено." : null);
                    return;
                }
                stopAudio();
                requested = target;
                if (target >= 0) {
                    try {
                        // audio.start runs before room is set, so a failed start leaves room at
                        // OUTSIDE and interruptVoice leaves on the server.
                        audio.start(target, speaker);
                        room = target;
                        setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
                        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    } catch (Exception error) {
                        interruptVoice(detail(error, "Не удалось открыть аудиовыход."));
                        return;
                    }
                } else {
                    VoiceCallService.hide(MainActivity.this);
                }
                refresh();
            });
        }
        @Override public void onError(String message) {
            post(() -> {
                // An error while a join or leave is pending is taken as its failure, and the
                // session leaves the room.
                if (pending) {
                    pending = false;
                    interruptVoice(message);
                } else {
                    notice = message;
                    refresh();
                }
            });
        }
        @Override public void onUnavailable(Outage next) {
            post(() -> unavailable(next));
        }
        @Override public void onClosed(String reason) {
            // When the reason contains the phrase checked here, a hint about using a second
            // account is appended.
            post(() -> disconnect(reason != null && reason.contains("уже подключ")
                ? reason + " Для проверки с компьютером используйте второй аккаунт."
                : reason));
        }
        @Override public void onAudio(byte[] frame) {
            // Not posted to the main thread; the session check drops frames from a released
            // session.
            if (session == this) audio.receive(frame);
        }
        @Override public void onCaptured(byte[] frame) {
            // Captured frames reach the server only while micOn is true.
            if (session == this && micOn) link.sendVoice(frame);
        }
        @Override public void onAudioInterrupted(String reason) {
            post(() -> {
                if (room >= 0) interruptVoice(reason);
                else { notice = reason; refresh(); }
            });
        }
        @Override public void onMicInterrupted(String reason) {
            // Only the microphone stops; the session stays in the room and keeps listening, and
            // the notification goes back to listening.
            post(() -> {
                micOn = false;
                link.setMuted(true);
                if (room >= 0) try {
                    VoiceCallService.show(MainActivity.this, VoiceScreen.ROOMS[room], false);
                } catch (RuntimeException ignored) {}
                notice = reason;
                refresh();
            });
        }
    }
    private static String detail(Exception error, String fallback) {
        // An empty message counts as missing, so the fallback text is used.
        return error.getLocalizedMessage() != null
            && !error.getLocalizedMessage().isEmpty()
            ? error.getLocalizedMessage() : fallback;
    }
    /**
     * Builds an update_report frame naming the signed-in nickname, else the retry nickname, else
     * an empty string. The frame goes over the current link if it accepts it, otherwise through
     * reportBeforeLogin; a JSONException drops the report.
     */
    void reportUpdate(String stage, String from, String to, long size, String error) {
        try {
            Session current = session;
            String saved = current != null && current.signedIn
                ? current.nickname : retryNick != null ? retryNick : "";
            JSONObject report = new JSONObject()
                .put("platform", "android")
                .put("stage", stage)
                .put("from", from)
                .put("to", to)
                .put("bytes", size)
                .put("detail", error)
                .put("saved_name", saved);
            String frame = new JSONObject()
                .put("op", "update_report")
                .put("report", report)
                .toString();
            if (current == null || !current.link.reportUpdate(frame))
                IrisConnection.reportBeforeLogin(frame);
        } catch (JSONException ignored) {
        }
    }
}
