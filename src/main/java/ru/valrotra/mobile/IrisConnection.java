/*
 * Runs a WebSocket client for a chat and voice server over OkHttp, with TLS that accepts only a
 * server certificate whose SHA-256 matches a fixed pin. connect builds the auth frame, then the
 * Events listener moves state from NEW through CONNECTING and AUTHENTICATING to READY and passes
 * parsed frames to the Listener. A shared timer closes the attempt as unavailable if login takes
 * longer than 20 seconds. Public send methods hold the instance monitor and send only in READY.
 * Room changes stay in pendingRoom until voice_state confirms them, and every shutdown goes
 * through finish, which resets state once under the lock and calls the listener outside it.
 */
package ru.valrotra.mobile;

import java.net.URI;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class IrisConnection {
    /**
     * Both this value and the certificate pin can be overridden with system properties, which are
     * read once when the class loads.
     */
    public static final String SERVER_URL = System.getProperty("iris.server", "wss://203.0.113.7:8788");
    private static final String CERTIFICATE_SHA256 = System.getProperty("iris.certificate", "82bd996088afe482ef1d34e985ccd4c39c3f9fc4f5308208c535defaea1feedb");
    private static final int NO_ROOM = -1;
    /**
     * Kept below NO_ROOM so that a pending request for any room from -1 to 1 can be told apart
     * from having no request at all.
     */
    private static final int NO_REQUEST = -2;
    /**
     * Outgoing voice frames must be exactly this long, and incoming binary frames must be this
     * plus an 8-byte prefix, so 649 bytes.
     */
    private static final int VOICE_PACKET = 641;

    /**
     * A single daemon thread shared by all connections runs only login timeouts, and the
     * remove-on-cancel policy drops cancelled timeouts from its queue straight away.
     */
    private static final ScheduledThreadPoolExecutor TIMERS = createTimers();

    public interface Listener {
        /** Аккаунт принят сервером. */
        void onWelcome(long userId, String serverName);
        /** Неизменяемый список участников. */
        void onPresence(List<Member> members);
        /** Кадры чата и каналов. */
        void onChat(String op, JSONObject frame);
        /** Сервер подтвердил голосовую комнату; NO_ROOM — вне комнаты. */
        void onVoiceState(int room);
        /** Голосовой кадр для текущей комнаты. */
        void onAudio(byte[] frame);
        /** Сервер недоступен; по умолчанию передаётся в onClosed. */
        default void onUnavailable(Outage outage) { onClosed(outage.text()); }
        /** Ошибка сервера после входа. */
        void onError(String message);
        /** Соединение закрыто с указанной причиной. */
        void onClosed(String reason);
    }

    public static final class Member {
        public final long id;
        public final String name;
        public final int room;
        public final boolean muted;

        private Member(JSONObject object) throws JSONException {
            id = object.getLong("id");
            name = object.getString("name");
            // A JSON null in voice maps to NO_ROOM; any integer is taken as it is.
            room = object.isNull("voice") ? NO_ROOM : object.getInt("voice");
            muted = object.getBoolean("muted");
        }
    }

    private enum State { NEW, CONNECTING, AUTHENTICATING, READY, CLOSED }

    /**
     * Holder class, so the default pinned client is built only on first use of Defaults and never
     * when a connection is made with its own address and pin.
     */
    private static final class Defaults {
        static final OkHttpClient TRANSPORT = pinnedClient(SERVER_URL, CERTIFICATE_SHA256);
    }

    private static ScheduledThreadPoolExecutor createTimers() {
        ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(
            1,
            runnable -> {
                Thread thread = new Thread(runnable, "Iris login timeout");
                thread.setDaemon(true);
                return thread;
            }
        );
        executor.setRemoveOnCancelPolicy(true);
        return executor;
    }

    private final Listener listener;
    private final String address;
    private final OkHttpClient transport;
    /**
     * Set by connect and cleared by stopTimer once welcome arrives or finish runs.
     */
    private ScheduledFuture<?> loginTimeout;
    private State state = State.NEW;
    private WebSocket socket;
    private String auth;
    /**
     * Volatile because OkHttp callback threads write it without the monitor, and the timeout
     * thread reads it to build the Outage.
     */
    private volatile long lastSeen;
    private int room = NO_ROOM;
    // NO_REQUEST: запроса смены комнаты нет. >= NO_ROOM: запрос ушёл и ждёт voice_state.
    private int pendingRoom = NO_REQUEST;
    // Пока микрофон выключен, голос не отправляется.
    private boolean muted = true;

    private IrisConnection(Listener listener, String address, OkHttpClient transport) {
        this.listener = listener;
        this.address = address;
        this.transport = transport;
    }

    public IrisConnection(Listener listener) {
        this(listener, SERVER_URL, Defaults.TRANSPORT);
    }

    /**
     * Короткая проверка: открывается ли соединение с сервером Айрис.
     */
    static void probe(Consumer<Boolean> result) {
        Defaults.TRANSPORT.newWebSocket(new Request.Builder().url(SERVER_URL).build(), new WebSocketListener() {
            // Makes sure result is called only once, so a failure reported after the cancel below
            // cannot also report false.
            private final AtomicBoolean completed = new AtomicBoolean();

            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                if (completed.compareAndSet(false, true)) {
                    result.accept(true);
                }
                // Only the successful handshake matters here, so the socket is dropped without a
                // close handshake.
                webSocket.cancel();
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable failure, Response response) {
                if (completed.compareAndSet(false, true)) {
                    result.accept(false);
                }
            }
        });
    }

    /** Соединение с другим адресом и закреплённым сертификатом. */
    IrisConnection(Listener listener, String address, String certificateSha256) {
        this(listener, address, pinnedClient(address, certificateSha256));
    }

    private static OkHttpClient pinnedClient(String address, String certificateSha256) {
        URI endpoint = URI.create(address);
        String host = endpoint.getHost();
        // Accepts only wss URIs that have a host and no user info, query or fragment, together
        // with exactly 64 hex digits; for example an https address or a 63-digit pin throws.
        if (!"wss".equals(endpoint.getScheme()) || host == null || endpoint.getUserInfo() != null
            || endpoint.getFragment() != null || endpoint.getQuery() != null
            || !certificateSha256.matches("[a-fA-F0-9]{64}"))
         {
            throw new IllegalArgumentException("Неверный адрес или SHA-256 сертификата Айрис.");
        }
        // Decodes the 64 hex digits into the 32 raw bytes of the expected digest.
        ByteString pin = ByteString.decodeHex(certificateSha256);
        X509TrustManager trustManager = new X509TrustManager() {
            @Override public void checkServerTrusted(X509Certificate[] chain, String authenticationType)
                throws CertificateException {
                if (chain == null || chain.length == 0) {
                    throw new CertificateException("Отсутствует сертификат Айрис.");
                }
                // Only the leaf certificate chain[0] is checked against the pin; no issuer chain
                // is validated.
                verifyCertificate(chain[0], pin);
            }

            @Override public void checkClientTrusted(X509Certificate[] chain, String authenticationType)
                throws CertificateException {
                throw new CertificateException("Клиентские сертификаты не используются.");
            }

            @Override public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };
        try {
            SSLContext tls = SSLContext.getInstance("TLS");
            // No key managers and the default random source, so the only custom part of this
            // context is the pinned trust manager.
            tls.init(null, new TrustManager[] {trustManager}, null);
            return new OkHttpClient.Builder()
                // Доверяем только закреплённому сертификату.
                .sslSocketFactory(tls.getSocketFactory(), trustManager)
                // Имя хоста и отпечаток сертификата проверяются ещё раз.
                .hostnameVerifier((peerHost, session) -> {
                    // The host from the address must match the peer host, ignoring case. Then the
                    // pin is checked again on the session's first certificate, and any failure
                    // returns false, which makes OkHttp reject the connection.
                    if (!host.equalsIgnoreCase(peerHost)) {
                        return false;
                    }
                    try {
                        verifyCertificate((X509Certificate) session.getPeerCertificates()[0], pin);
                        return true;
                    } catch (CertificateException | SSLPeerUnverifiedException mismatch) {
                        return false;
                    }
                })
                // Без редиректов и без повторов соединения.
                .followRedirects(false).followSslRedirects(false).retryOnConnectionFailure(false)
                .protocols(Collections.singletonList(Protocol.HTTP_1_1))
                .connectTimeout(10, TimeUnit.SECONDS).readTimeout(12, TimeUnit.SECONDS)
                .writeTimeout(8, TimeUnit.SECONDS)
                .pingInterval(15, TimeUnit.SECONDS).build();
        } catch (GeneralSecurityException unavailable) {
            throw new IllegalStateException("Не удалось подготовить TLS.", unavailable);
        }
    }

    private static void verifyCertificate(X509Certificate certificate, ByteString pin) throws CertificateException {
        // checkValidity throws outside the certificate's validity dates, so an expired certificate
        // is refused even when its hash matches.
        certificate.checkValidity();
        // Hashes the whole DER-encoded certificate, not only its public key, and compares the
        // digests with MessageDigest.isEqual.
        if (!MessageDigest.isEqual(ByteString.of(certificate.getEncoded()).sha256().toByteArray(), pin.toByteArray())) {
            throw new CertificateException("IRIS_CERTIFICATE_PIN_MISMATCH");
        }
    }

    /**
     * Each instance can be used only once: any call after the first throws, even after close.
     */
    public synchronized void connect(String name, String password, boolean register) {
        if (state != State.NEW) {
            throw new IllegalStateException("Соединение уже использовано.");
        }
        try {
            // The auth frame, password included, stays in auth only until onOpen sends it.
            auth = new JSONObject()
                .put("op", "auth")
                .put("protocol", 2)
                .put("register", register)
                .put("client_version", BuildConfig.VERSION_NAME)
                .put("name", name)
                .put("password", password)
                .toString();
        } catch (JSONException failure) {
            throw new IllegalArgumentException("Не удалось подготовить данные входа.", failure);
        }
        state = State.CONNECTING;
        // ignoreWhenReady is true, so a timeout that fires after login reached READY does nothing
        // even if its cancellation lost the race.
        loginTimeout = TIMERS.schedule(
            // Вход не завершился за 20 секунд: считаем сервер недоступным.
            () -> finishUnavailable(null, true, true),
            20,
            TimeUnit.SECONDS
        );
        // The socket is assigned under the monitor, and Events compares each callback's socket
        // with it so that callbacks from a socket that is no longer current are ignored.
        socket = transport.newWebSocket(
            new Request.Builder().url(address).header("X-Iris-Heartbeat", "1").build(),
            new Events()
        );
    }

    /**
     * Builds the frame {"op": operation, key: argument} and turns JSON errors into an unchecked
     * exception.
     */
    private static String command(String operation, String key, Object argument) {
        try {
            return new JSONObject().put("op", operation).put(key, argument).toString();
        } catch (JSONException failure) {
            throw new IllegalStateException(failure);
        }
    }

    /** True, если кадр отправлен в готовое соединение. */
    synchronized boolean reportUpdate(String frame) {
        // State is checked first: socket is non-null whenever state is READY, because finish
        // clears both together.
        return state == State.READY && socket.send(frame);
    }

    /**
     * Отправляет кадр до входа через отдельный сокет и сразу закрывает его.
     */
    static void reportBeforeLogin(String frame) {
        // Uses its own socket on the default transport, whatever the instance, and has no failure
        // callback, so an error to connect or send is dropped without notice.
        Defaults.TRANSPORT.newWebSocket(new Request.Builder().url(SERVER_URL).build(), new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                webSocket.send(frame);
                webSocket.close(1000, "");
            }
        });
    }

    public synchronized boolean openChannel(int channel) {
        return state == State.READY && socket.send(command("open", "room", channel));
    }

    /** Отправляет сообщение в канал вместе с nonce. */
    public synchronized boolean post(int channel, String body, String nonce) {
        if (state != State.READY) {
            return false;
        }
        try {
            return socket.send(new JSONObject().put("op", "post").put("room", channel)
                .put("body", body).put("nonce", nonce).toString());
        } catch (JSONException failure) {
            throw new IllegalStateException(failure);
        }
    }

    /**
     * The index is checked before anything is sent; joinRoom(2) returns false without touching the
     * socket.
     */
    public synchronized boolean joinRoom(int index) {
        // Доступны только комнаты 0 и 1.
        return (index == 0 || index == 1) && changeRoom(index);
    }

    public synchronized boolean leaveRoom() {
        return changeRoom(NO_ROOM);
    }

    /**
     * A new change is refused while an earlier one waits for voice_state. If either send fails,
     * pendingRoom stays NO_REQUEST, but the local mute has already taken effect.
     */
    private boolean changeRoom(int next) {
        if (state != State.READY || pendingRoom != NO_REQUEST) {
            return false;
        }
        // Перед сменой комнаты выключаем микрофон.
        muted = true;
        if (!socket.send(command("mute", "muted", true))) {
            return false;
        }
        // JSONObject.NULL is written as JSON null, which asks the server to leave voice.
        if (!socket.send(command("voice", "room", next == NO_ROOM ? JSONObject.NULL : next))) {
            return false;
        }
        // Ждём voice_state от сервера. До него текущей комнатой считаем старую комнату.
        pendingRoom = next;
        return true;
    }

    /**
     * Muting sets the local flag before any check, so sendVoice stops at once even if the state is
     * wrong or the send fails. For example, setMuted(false) while pendingRoom is 1 returns false
     * and changes nothing.
     */
    public synchronized boolean setMuted(boolean value) {
        // Выключить микрофон можно всегда, локально это действует сразу.
        if (value) {
            muted = true;
        }
        // Включить можно только в подтверждённой комнате без запроса смены.
        if (state != State.READY || !value && (pendingRoom != NO_REQUEST || room == NO_ROOM)) {
            return false;
        }
        if (!socket.send(command("mute", "muted", value))) {
            return false;
        }
        // The local flag follows an unmute only after the socket accepts the frame.
        muted = value;
        return true;
    }

    /**
     * Отправляет голосовой пакет. Первый байт должен совпадать с текущей комнатой;
     * без комнаты, при выключенном микрофоне или во время смены комнаты ничего не уходит.
     */
    public synchronized boolean sendVoice(byte[] frame) {
        // The first byte is read unsigned and must equal the confirmed room; for example frame[0]
        // = 1 passes only while room is 1.
        return state == State.READY && !muted && pendingRoom == NO_REQUEST
            && room != NO_ROOM && frame != null
            && frame.length == VOICE_PACKET && (frame[0] & 0xff) == room
            // В очереди сокета держим не больше трёх пакетов.
            && socket.queueSize() <= 3L * VOICE_PACKET && socket.send(ByteString.of(frame));
    }

    /** Закрывает соединение без уведомления слушателя. */
    public void close() {
        // Passes no reason and no outage, so the listener is not called, and cancelTransport drops
        // the socket at once.
        finish(null, true);
    }

    /**
     * Runs only under the monitor, from finish or on welcome.
     */
    private void stopTimer() {
        if (loginTimeout != null) {
            loginTimeout.cancel(false);
            loginTimeout = null;
        }
    }

    private void finish(String reason, boolean cancelTransport) {
        finish(reason, cancelTransport, false);
    }

    private void finish(String reason, boolean cancelTransport, boolean ignoreWhenReady) {
        finish(reason, cancelTransport, ignoreWhenReady, null);
    }

    /** Закрывает соединение как недоступность сервера. */
    private void finishUnavailable(String reason, boolean cancelTransport, boolean ignoreWhenReady) {
        // The reason goes into the Outage, not into finish, so the listener receives
        // onUnavailable, which by default forwards to onClosed.
        finish(null, cancelTransport, ignoreWhenReady, Outage.fromClose(reason, lastSeen));
    }

    // Состояние сбрасывается под монитором, сокет отменяется и слушатель вызывается уже вне его.
    private void finish(String reason, boolean cancelTransport, boolean ignoreWhenReady, Outage outage) {
        WebSocket retired;
        synchronized (this) {
            // Таймаут входа не трогает уже готовое соединение.
            if (state == State.CLOSED || ignoreWhenReady && state == State.READY) {
                return;
            }
            state = State.CLOSED;
            auth = null;
            muted = true;
            room = NO_ROOM;
            pendingRoom = NO_REQUEST;
            stopTimer();
            retired = socket;
            socket = null;
        }
        // Callback paths pass false because their socket is already closing or has failed; only
        // close and the local error paths cancel it.
        if (retired != null && cancelTransport) {
            retired.cancel();
        }
        // An outage takes precedence over a plain reason; with neither, no callback is made.
        if (outage != null) {
            listener.onUnavailable(outage);
        } else if (reason != null) {
            listener.onClosed(reason);
        }
    }

    private final class Events extends WebSocketListener {
        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            lastSeen = Outage.now();
            boolean accepted;
            synchronized (IrisConnection.this) {
                // Ignores a socket that is no longer current and any open that arrives after
                // finish has run.
                if (state != State.CONNECTING || webSocket != socket) {
                    return;
                }
                state = State.AUTHENTICATING;
                // Sends under the lock so that the state change and the send cannot interleave
                // with finish.
                accepted = webSocket.send(auth);
                // Данные входа с паролем больше не нужны, убираем ссылку сразу.
                auth = null;
            }
            if (!accepted) {
                // Called after the lock is released because finish calls the listener.
                finish("Сервер не принял запрос входа.", true);
            }
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            lastSeen = Outage.now();
            try {
                // Слишком большие ответы не разбираем.
                if (text.length() > 2 * 1024 * 1024) {
                    finish("Слишком большой ответ сервера.", true);
                    return;
                }
                JSONObject frame = new JSONObject(text);
                String operation = frame.getString("op");
                final State stateNow;
                synchronized (IrisConnection.this) {
                    // A snapshot only: the branches that change state check it again under the
                    // lock.
                    stateNow = state;
                }
                if (stateNow == State.CLOSED) {
                    return;
                }
                // Before READY, a server error closes the connection with its message as the
                // reason. After READY it clears any pending room change so a new one can be sent,
                // and the connection stays open.
                if ("error".equals(operation)) {
                    String message = frame.getString("message");
                    if (stateNow != State.READY) {
                        finish(message, true);
                    } else {
                        synchronized (IrisConnection.this) {
                            pendingRoom = NO_REQUEST;
                        }
                        listener.onError(message);
                    }
                    return;
                }
                if (stateNow == State.AUTHENTICATING) {
                    // In AUTHENTICATING, only a welcome frame with protocol 2 is accepted; any
                    // other frame closes the connection.
                    if (!"welcome".equals(operation) || frame.getInt("protocol") != 2) {
                        finish("Версия протокола сервера несовместима.", true);
                        return;
                    }
                    long userId = frame.getLong("id");
                    String serverName = frame.getString("name");
                    synchronized (IrisConnection.this) {
                        // Checked again because finish may have run on another thread since the
                        // snapshot.
                        if (state != State.AUTHENTICATING) {
                            return;
                        }
                        state = State.READY;
                        stopTimer();
                        // Сразу после входа сообщаем серверу, что микрофон выключен.
                        webSocket.send(command("mute", "muted", true));
                    }
                    listener.onWelcome(userId, serverName);
                    return;
                }
                // Frames other than error that arrive before READY are dropped.
                if (stateNow != State.READY) {
                    return;
                }
                if ("presence".equals(operation)) {
                    JSONArray rawMembers = frame.getJSONArray("members");
                    // A member missing a required field throws JSONException, which closes the
                    // whole connection through the catch below.
                    List<Member> members = new ArrayList<>(rawMembers.length());
                    for (int index = 0; index < rawMembers.length(); ++index) {
                        members.add(new Member(rawMembers.getJSONObject(index)));
                    }
                    listener.onPresence(Collections.unmodifiableList(members));
                    // Кадр со списком аккаунтов передаётся и в чат.
                    if (frame.has("accounts")) {
                        listener.onChat(operation, frame);
                    }
                } else if ("channels".equals(operation) || "history".equals(operation)
                    || "line".equals(operation) || "posted".equals(operation)
                    || "message_changed".equals(operation) || "post_failed".equals(operation))
                {
                    listener.onChat(operation, frame);
                } else if ("voice_state".equals(operation)) {
                    // Only null (-1), -1, 0 or 1 are accepted; a room of 2, for example, closes
                    // the connection.
                    int current = frame.isNull("room") ? NO_ROOM : frame.getInt("room");
                    if (current < NO_ROOM || current > 1) {
                        finish("Сервер указал неизвестную голосовую комнату.", true);
                        return;
                    }
                    synchronized (IrisConnection.this) {
                        if (state != State.READY) {
                            return;
                        }
                        // Any voice_state sets the room and clears the pending request, whether or
                        // not a request was pending, and forces mute so that voice waits for a new
                        // setMuted(false).
                        room = current;
                        pendingRoom = NO_REQUEST;
                        muted = true;
                    }
                    listener.onVoiceState(current);
                }
            } catch (JSONException malformed) {
                finish("Не удалось разобрать ответ сервера Айрис.", true);
            }
        }

        @Override
        public void onMessage(WebSocket webSocket, ByteString frame) {
            lastSeen = Outage.now();
            // Входящий кадр: 8 байт перед голосовым пакетом, байт 8 — номер комнаты.
            if (frame.size() != VOICE_PACKET + 8) {
                return;
            }
            synchronized (IrisConnection.this) {
                // Byte 8 is read unsigned and must equal the confirmed room; audio is dropped
                // while a room change is pending.
                if (state != State.READY || room == NO_ROOM || pendingRoom != NO_REQUEST
                    || (frame.getByte(8) & 0xff) != room)
                 {
                    return;
                }
            }
            // The listener receives all 649 bytes, prefix included.
            listener.onAudio(frame.toByteArray());
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            // Отвечаем на закрытие со своей стороны.
            webSocket.close(1000, null);
            finishUnavailable(reason, false, false);
        }

        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            finishUnavailable(reason, false, false);
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable failure, Response response) {
            // TLS and pin failures close with a fixed message. Gateway codes 502 to 504 and
            // failures with no HTTP response count as outages. Any other HTTP status, for example
            // 401, closes with "Server responded HTTP 401".
            if (failure instanceof SSLException || failure instanceof GeneralSecurityException) {
                finish("Не удалось подтвердить сертификат Айрис. Проверь дату телефона и версию приложения.", false);
            } else if (response != null && response.code() >= 502 && response.code() <= 504) {
                // Ошибки шлюза считаем временной недоступностью сервера.
                finishUnavailable(null, false, false);
            } else if (response != null) {
                finish("Сервер ответил HTTP " + response.code()
                    + " при подключении к чату.", false);
            } else {
                finishUnavailable(null, false, false);
            }
        }
    }
}
