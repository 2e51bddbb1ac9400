/*
 * Tests IrisConnection directly, outside the UI. Ending is a listener that ignores everything but
 * onClosed and completes with the close reason, so ending can connect and wait up to 15 s for how
 * the connection ended. answered starts a local MockWebServer over HTTPS with the certificate from
 * stubs/server.pem, and replies to the client with fixed frames. The pin passed in comes from the
 * iris.certificate system property. The last test checks when sendVoice accepts a frame, using a
 * member connected to the test server.
 */
package ru.valrotra.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConnectionTest extends ServerTest {
    /**
     * Must match the certificate answered serves, since those tests expect protocol errors, not a
     * certificate refusal.
     */
    private static final String PIN = System.getProperty("iris.certificate");

    /** Collects what the connection ends with. */
    private static final class Ending extends CompletableFuture<String> implements IrisConnection.Listener {
        @Override public void onWelcome(long userId, String serverName) {}
        @Override public void onPresence(List<IrisConnection.Member> members) {}
        @Override public void onChat(String op, JSONObject frame) {}
        @Override public void onVoiceState(int room) {}
        @Override public void onAudio(byte[] frame) {}
        @Override public void onError(String message) {}
        /**
         * Only closure completes the future; onError alone does not, so a test waits until the
         * connection actually ends.
         */
        @Override public void onClosed(String reason) { complete(reason); }
    }

    private static String ending(String address, String pin) throws Exception {
        Ending ending = new Ending();
        new IrisConnection(ending, address, pin).connect("Кто-то", "password-1", false);
        // Throws a TimeoutException if the connection has not closed within 15 s.
        return ending.get(15, TimeUnit.SECONDS);
    }

    /** A server with the stand-in's certificate that answers sign-in with the given frames. */
    private static String answered(String... frames) throws Exception {
        MockWebServer fake = new MockWebServer();
        HeldCertificate held = HeldCertificate.decode(
            new String(Files.readAllBytes(Paths.get("stubs/server.pem")), StandardCharsets.US_ASCII));
        fake.useHttps(new HandshakeCertificates.Builder().heldCertificate(held).build().sslSocketFactory(), false);
        fake.enqueue(new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            @Override public void onMessage(WebSocket socket, String text) {
                // Every client message, starting with the sign-in, is answered with all given
                // frames in order.
                for (String frame : frames) socket.send(frame);
            }
        }));
        // Port 0 lets the system pick a free port, read back by getPort.
        fake.start(InetAddress.getByName("127.0.0.1"), 0);
        try {
            return ending("wss://127.0.0.1:" + fake.getPort(), PIN);
        } finally {
            // Shut down even when ending throws or times out.
            fake.shutdown();
        }
    }

    @Test public void refusesAnotherCertificate() throws Exception {
        // "ab" repeated 32 times is a 64-character pin that is not the certificate's, so the
        // connection ends with the certificate message.
        assertTrue(ending("wss://127.0.0.1:8788", "ab".repeat(32)).startsWith("Не удалось подтвердить сертификат Айрис."));
    }

    @Test public void refusesAnotherProtocolAndAnUnknownRoom() throws Exception {
        assertEquals("Версия протокола сервера несовместима.",
            answered("{\"op\":\"welcome\",\"protocol\":3,\"id\":1,\"name\":\"x\"}"));
        assertEquals("Сервер указал неизвестную голосовую комнату.",
            answered("{\"op\":\"welcome\",\"protocol\":2,\"id\":1,\"name\":\"x\"}", "{\"op\":\"voice_state\",\"room\":2}"));
    }

    @Test public void voiceGoesOnlyToTheConfirmedRoomWhileUnmuted() {
        Phone phone = Phone.launch();
        Member member = member(phone, nick("Отправитель"));
        IrisConnection link = member.link;
        // 641 bytes, the size sendVoice accepts here; 640 is refused below.
        byte[] frame = new byte[641];
        // Nothing is sent before a room is joined.
        assertFalse("no room", link.sendVoice(frame));
        assertFalse("unknown room", link.joinRoom(2));
        assertTrue(link.joinRoom(0));
        // Unmuting is refused while the join is still pending.
        assertFalse("pending", link.setMuted(false));
        phone.await("confirmed", () -> member.voice == 0);
        assertFalse("muted", link.sendVoice(frame));
        assertTrue(link.setMuted(false));
        assertTrue(link.sendVoice(frame));
        // Changing the first byte to 1 makes the frame name a room other than the confirmed room
        // 0, so it is refused.
        frame[0] = 1;
        assertFalse("other room", link.sendVoice(frame));
        assertFalse("short", link.sendVoice(new byte[640]));
        assertTrue(link.leaveRoom());
        // After leaveRoom no frame is accepted.
        assertFalse("leaving", link.sendVoice(new byte[641]));
    }
}
