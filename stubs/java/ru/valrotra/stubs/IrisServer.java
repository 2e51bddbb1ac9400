/*
 * Stand-in for the Iris server, not the real one: a small in-memory server on 127.0.0.1:8788 that
 * speaks the client's protocol over wss with the self-signed certificate in stubs/server.pem.
 * Accounts, channels with history, posts, presence, two voice rooms of at most 8 with voice relayed
 * to the others in the room, update reports logged, and planned outages on command.
 * Commands (standard input, or command()): pause, update, resume, delete <line id>.
 */
package ru.valrotra.stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.Buffer;
import okio.ByteString;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class IrisServer extends Dispatcher {
    public static final int PORT = 8788;
    private static final String[] CHANNELS = {"общий", "игры"};
    private static final int ROOM_SIZE = 8, BODY_MAX = 2000, HISTORY = 100;
    private static IrisServer shared;

    /** What the server did, one line an event; also printed. */
    public final List<String> log = new CopyOnWriteArrayList<>();
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final List<Client> clients = new ArrayList<>();
    private final List<List<JSONObject>> channels = new ArrayList<>();
    private MockWebServer http;
    private String outage;
    private long lines;

    private static final class Account {
        final long id;
        final String name, password;
        Client online;
        Account(long id, String name, String password) { this.id = id; this.name = name; this.password = password; }
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        IrisServer server = shared();
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = input.readLine()) != null; ) server.command(line.trim());
        // Standard input closed: go on serving until the process is stopped.
        Thread.sleep(Long.MAX_VALUE);
    }

    /** The one server of this process, started on first use. */
    public static synchronized IrisServer shared() throws IOException {
        if (shared == null) {
            shared = new IrisServer();
            shared.start();
        }
        return shared;
    }

    private IrisServer() {
        for (int i = 0; i < CHANNELS.length; i++) channels.add(new ArrayList<>());
    }

    public synchronized void start() throws IOException {
        String pem = new String(Files.readAllBytes(Paths.get("stubs/server.pem")), StandardCharsets.US_ASCII);
        HandshakeCertificates certificates = new HandshakeCertificates.Builder()
            .heldCertificate(HeldCertificate.decode(pem)).build();
        http = new MockWebServer();
        http.setDispatcher(this);
        http.useHttps(certificates.sslSocketFactory(), false);
        http.start(InetAddress.getByName("127.0.0.1"), PORT);
        note("listening on wss://127.0.0.1:" + PORT);
    }

    /** Stops listening and drops every connection, as a crashed server would. */
    public void stop() throws IOException {
        MockWebServer running;
        synchronized (this) {
            running = http;
            http = null;
        }
        if (running != null) running.shutdown();
        note("stopped");
    }

    @Override public MockResponse dispatch(RecordedRequest request) {
        synchronized (this) {
            if (outage != null) {
                note("answered 503 during " + outage);
                return new MockResponse().setResponseCode(503);
            }
        }
        return new MockResponse().withWebSocketUpgrade(new Client());
    }

    public synchronized String command(String line) {
        String[] words = line.split("\\s+");
        switch (words[0]) {
            case "pause":
            case "update":
                outage = "iris:" + words[0] + ":" + System.currentTimeMillis() / 1000;
                for (Client client : new ArrayList<>(clients)) client.socket.close(1001, outage);
                return note("closed every socket with " + outage);
            case "resume":
                outage = null;
                return note("resumed");
            case "delete":
                for (List<JSONObject> channel : channels)
                    for (JSONObject stored : channel)
                        if (words.length > 1 && words[1].equals(stored.optString("id"))) return delete(stored);
                return note("no line " + (words.length > 1 ? words[1] : ""));
            default:
                return note("commands: pause, update, resume, delete <line id>");
        }
    }

    private String delete(JSONObject stored) {
        try {
            stored.put("deleted", true);
            for (Client client : clients) if (client.account != null) client.send(frame("message_changed").put("line", stored));
        } catch (JSONException impossible) {
            throw new IllegalStateException(impossible);
        }
        return note("deleted line " + stored.optLong("id"));
    }

    private String note(String text) {
        log.add(text);
        System.out.println("[iris] " + text);
        return text;
    }

    private synchronized void handle(Client client, JSONObject frame) throws JSONException {
        String op = frame.getString("op");
        // Update reports are taken before sign-in too.
        if ("update_report".equals(op)) {
            note("update_report " + frame.getJSONObject("report"));
            return;
        }
        if (client.account == null) {
            if ("auth".equals(op)) signIn(client, frame);
            return;
        }
        switch (op) {
            case "open": {
                int room = frame.optInt("room", -1);
                if (room < 0 || room >= channels.size()) {
                    client.send(error("Нет такого канала."));
                    return;
                }
                List<JSONObject> history = channels.get(room);
                client.send(frame("history").put("room", room).put("lines",
                    new JSONArray(history.subList(Math.max(0, history.size() - HISTORY), history.size()))));
                return;
            }
            case "post": {
                int room = frame.optInt("room", -1);
                String body = frame.optString("body").trim();
                String problem = room < 0 || room >= channels.size() ? "Нет такого канала."
                    : body.isEmpty() ? "Пустое сообщение." : body.length() > BODY_MAX ? "Слишком длинное сообщение." : null;
                if (problem != null) {
                    client.send(frame("post_failed").put("nonce", frame.optString("nonce")).put("room", room)
                        .put("message", problem));
                    return;
                }
                JSONObject line = new JSONObject().put("id", ++lines).put("room", room)
                    .put("name", client.account.name).put("body", body);
                channels.get(room).add(line);
                note("line " + line);
                client.send(frame("posted").put("nonce", frame.optString("nonce")).put("line", line));
                for (Client other : clients)
                    if (other != client && other.account != null) other.send(frame("line").put("line", line));
                return;
            }
            case "voice": {
                Integer room = frame.isNull("room") ? null : frame.optInt("room", -1);
                if (room != null && (room < 0 || room > 1)) {
                    client.send(error("Нет такой комнаты."));
                    return;
                }
                int inside = 0;
                for (Client other : clients) if (other != client && room != null && room.equals(other.voice)) inside++;
                if (inside >= ROOM_SIZE) {
                    client.send(error("Комната заполнена."));
                    return;
                }
                client.voice = room;
                client.muted = true;
                client.send(frame("voice_state").put("room", room == null ? JSONObject.NULL : room));
                presence();
                return;
            }
            case "mute":
                client.muted = frame.optBoolean("muted", true);
                presence();
                return;
            default:
                client.send(error("Неизвестная команда."));
        }
    }

    private void signIn(Client client, JSONObject frame) throws JSONException {
        String name = frame.optString("name").trim(), password = frame.optString("password");
        Account account = accounts.get(name.toLowerCase(Locale.ROOT));
        String problem = null;
        if (frame.optInt("protocol") != 2) problem = "Обновите приложение.";
        else if (frame.optBoolean("register")) {
            if (account != null) problem = "Ник уже занят.";
            else if (name.isEmpty() || password.isEmpty()) problem = "Нужны ник и пароль.";
            else {
                account = new Account(accounts.size() + 1, name, password);
                accounts.put(name.toLowerCase(Locale.ROOT), account);
                note("registered " + name);
            }
        } else if (account == null || !account.password.equals(password)) problem = "Неверный ник или пароль.";
        if (problem == null && account.online != null) problem = "Аккаунт уже подключён на другом устройстве.";
        if (problem != null) {
            note("refused " + name + ": " + problem);
            client.send(error(problem));
            client.socket.close(1000, null);
            return;
        }
        client.account = account;
        account.online = client;
        note("signed in " + account.name);
        client.send(frame("welcome").put("protocol", 2).put("id", account.id).put("name", account.name));
        JSONArray rooms = new JSONArray();
        for (int i = 0; i < CHANNELS.length; i++) rooms.put(new JSONObject().put("id", i).put("name", CHANNELS[i]));
        client.send(frame("channels").put("rooms", rooms));
        presence();
    }

    private void presence() throws JSONException {
        JSONArray members = new JSONArray(), known = new JSONArray();
        for (Client client : clients)
            if (client.account != null)
                members.put(new JSONObject().put("id", client.account.id).put("name", client.account.name)
                    .put("voice", client.voice == null ? JSONObject.NULL : client.voice).put("muted", client.muted));
        for (Account account : accounts.values()) known.put(new JSONObject().put("id", account.id).put("name", account.name));
        JSONObject frame = frame("presence").put("members", members).put("accounts", known);
        for (Client client : clients) if (client.account != null) client.send(frame);
    }

    /** A member's packet goes to the others in its room behind its 8-byte little-endian id. */
    private synchronized void relay(Client client, ByteString packet) {
        if (client.account == null || client.voice == null || packet.size() != 641
            || (packet.getByte(0) & 0xff) != client.voice) return;
        Buffer out = new Buffer().writeLongLe(client.account.id).write(packet);
        ByteString relayed = out.readByteString();
        for (Client other : clients)
            if (other != client && client.voice.equals(other.voice)) other.socket.send(relayed);
    }

    private synchronized void drop(Client client) {
        if (!clients.remove(client)) return;
        if (client.account != null && client.account.online == client) {
            client.account.online = null;
            note("left " + client.account.name);
        }
        try {
            presence();
        } catch (JSONException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    private static JSONObject frame(String op) throws JSONException {
        return new JSONObject().put("op", op);
    }

    private static JSONObject error(String message) throws JSONException {
        return frame("error").put("message", message);
    }

    private final class Client extends WebSocketListener {
        WebSocket socket;
        Account account;
        Integer voice;
        boolean muted = true;

        void send(JSONObject frame) {
            socket.send(frame.toString());
        }

        @Override public void onOpen(WebSocket webSocket, Response response) {
            synchronized (IrisServer.this) {
                socket = webSocket;
                clients.add(this);
            }
        }

        @Override public void onMessage(WebSocket webSocket, String text) {
            try {
                handle(this, new JSONObject(text));
            } catch (JSONException malformed) {
                webSocket.close(1002, "bad frame");
            }
        }

        @Override public void onMessage(WebSocket webSocket, ByteString bytes) {
            relay(this, bytes);
        }

        @Override public void onClosing(WebSocket webSocket, int code, String reason) {
            webSocket.close(1000, null);
            drop(this);
        }

        @Override public void onClosed(WebSocket webSocket, int code, String reason) {
            drop(this);
        }

        @Override public void onFailure(WebSocket webSocket, Throwable failure, Response response) {
            drop(this);
        }
    }
}
