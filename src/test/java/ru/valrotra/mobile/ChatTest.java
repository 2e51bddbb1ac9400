/*
 * Robolectric tests of the text channels and the member list. A second account from
 * ServerTest.member posts and joins rooms while the tested phone watches. One test walks a channel
 * through history, own sends, a live line, a server-side delete, a refused over-long post and
 * per-channel drafts. The other checks the member list's wording and that online members come
 * before offline ones.
 */
package ru.valrotra.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChatTest extends ServerTest {
    /**
     * Sends like the keyboard's send key, then runs the main looper so the resulting UI changes
     * are applied before the caller checks.
     */
    private static void send(Phone phone, String text) {
        EditText composer = phone.find(EditText.class);
        composer.setText(text);
        composer.onEditorAction(EditorInfo.IME_ACTION_SEND);
        phone.idle();
    }

    /** J6: history, sending, a live line, a deleted line, a refused post and drafts. */
    @Test public void channelsCarryTheConversation() {
        Phone phone = Phone.launch();
        String nick = nick("Чат");
        phone.signIn(nick, "chat-password", true);
        phone.awaitText("# общий");
        Member other = member(phone, nick("Гость"));
        other.link.post(1, "старая строка", "h1");
        // Waits until the other member has its post confirmed, so the line is already history when
        // the channel is opened.
        phone.await("history stored", () -> other.last("posted") != null);

        phone.tap("# игры");
        phone.awaitText("старая строка");
        send(phone, "всем привет");
        phone.awaitText("всем привет");
        // A successful send empties the composer.
        assertEquals("", phone.find(EditText.class).getText().toString());

        other.link.post(1, "живая строка", "n2");
        phone.awaitText("живая строка");
        phone.await("posted", () -> "n2".equals(other.last("posted").optString("nonce")));
        // Deletes by the id the server gave the line, read from the other member's last "posted"
        // frame.
        server.command("delete " + other.last("posted").optJSONObject("line").optLong("id"));
        phone.awaitText("Сообщение удалено");
        assertTrue(!phone.hasText("живая строка"));

        // 2001 characters; after the length message the text must still be in the composer, so
        // nothing typed is lost.
        String tooLong = "ы".repeat(2001);
        send(phone, tooLong);
        phone.awaitText("Слишком длинное сообщение.");
        assertEquals(tooLong, phone.find(EditText.class).getText().toString());

        phone.find(EditText.class).setText("черновик");
        phone.tap("Каналы");
        phone.tap("# общий");
        // Drafts are kept per channel: the other channel's composer is empty, and the text comes
        // back on return.
        assertEquals("", phone.find(EditText.class).getText().toString());
        phone.tap("Каналы");
        phone.tap("# игры");
        assertEquals("черновик", phone.find(EditText.class).getText().toString());
    }

    /** J7: online members with their room, then known accounts that are offline. */
    @Test public void membersListsOnlineThenOffline() {
        Phone phone = Phone.launch();
        String nick = nick("Список");
        phone.signIn(nick, "list-password", true);
        phone.awaitText("# общий");
        String away = nick("Ушёл"), inRoom = nick("Вкомнате");
        // Created and then closed, so the account is known but offline.
        member(phone, away).link.close();
        Member talker = member(phone, inRoom);
        // joinRoom is retried until accepted, then the test waits for the server to confirm room
        // 1.
        phone.await("voice", () -> talker.link.joinRoom(1));
        phone.await("joined", () -> talker.voice == 1);
        phone.tap("Участники");
        phone.awaitText(away + " · не в сети");
        phone.awaitText(inRoom + "\nЗа игрой");
        assertTrue(phone.hasText(nick + " · вы\nВ сети"));
        // The online member in a room must appear above the offline entry.
        assertTrue(phone.screen().indexOf(inRoom) < phone.screen().indexOf(away + " · не в сети"));
    }
}
