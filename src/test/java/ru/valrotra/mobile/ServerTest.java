/*
 * Base for Robolectric tests that sign phones into a shared IrisServer and add extra members
 * through IrisConnection. Members are registered before they connect. After each test they are
 * closed along with all phones, so no connection outlives its test.
 */
package ru.valrotra.mobile;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.json.JSONObject;

import ru.valrotra.stubs.IrisServer;

/** Tests that run the app against the Iris server stand-in; each names its own accounts. */
abstract class ServerTest {
    /**
     * Static, so nicks stay distinct across every test in the run, since all of them use one
     * shared server.
     */
    private static final AtomicInteger names = new AtomicInteger();
    IrisServer server;

    @Before public void startServer() throws IOException {
        server = IrisServer.shared();
    }

    @After public void closePhones() {
        Phone.closeAll();
        for (Member member : members) member.link.close();
        members.clear();
    }

    private final List<Member> members = new CopyOnWriteArrayList<>();

    /** A second member on the server, through the app's own IrisConnection. */
    Member member(Phone phone, String nick) {
        Member member = new Member();
        // Registered before connecting, so closePhones closes the link even when the sign-in wait
        // below fails.
        members.add(member);
        member.link.connect(nick, "member-password", true);
        // onWelcome sets id, so a positive id means the server accepted the sign-in.
        phone.await(nick + " signed in", () -> member.id > 0);
        return member;
    }

    static final class Member implements IrisConnection.Listener {
        final IrisConnection link = new IrisConnection(this);
        final List<JSONObject> chat = new CopyOnWriteArrayList<>();
        final List<byte[]> audio = new CopyOnWriteArrayList<>();
        /**
         * volatile because connection callbacks write these fields while await conditions in the
         * test read them.
         */
        volatile long id;
        /**
         * Stays -2 until the server reports a voice state. Tests wait for it to become the joined
         * room.
         */
        volatile int voice = -2;

        JSONObject last(String op) {
            // Scans newest first and returns null when no frame has that op.
            for (int i = chat.size() - 1; i >= 0; i--) if (op.equals(chat.get(i).optString("op"))) return chat.get(i);
            return null;
        }

        @Override public void onWelcome(long userId, String serverName) { id = userId; }
        @Override public void onPresence(List<IrisConnection.Member> members) {}
        @Override public void onChat(String op, JSONObject frame) { chat.add(frame); }
        @Override public void onVoiceState(int room) { voice = room; }
        @Override public void onAudio(byte[] frame) { audio.add(frame); }
        @Override public void onError(String message) {}
        @Override public void onClosed(String reason) {}
    }

    static String nick(String base) {
        // Appends the counter and the last three digits of the clock: base A with counter 3 at a
        // time ending 417 gives A3417.
        return base + names.incrementAndGet() + System.nanoTime() % 1000;
    }
}
