/*
 * Robolectric tests of moving between the three signed-in pages and of the background timeout.
 * swipe fakes a gesture on SwipePages with down, move and up events at half its height, so the
 * page change comes from SwipePages' own decision. The timeout test hides the activity, advances
 * the main looper's clock and checks the server log for the session leaving and later signing in
 * again.
 */
package ru.valrotra.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest extends ServerTest {
    private static void swipe(Phone phone, float fromX, float toX) {
        SwipePages root = phone.find(SwipePages.class);
        long now = SystemClock.uptimeMillis();
        float y = root.getHeight() / 2f;
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, y, 0));
        // From 250 to 50 the middle move is at x 150: dx -100 and dy 4, well past the touch slop
        // and more than twice dy.
        root.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, y + 4, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, toX, y + 4, 0));
        phone.idle();
    }

    /** J11: tabs and swipes move between the three pages; back steps to the previous one. */
    @Test public void tabsSwipesAndBack() {
        Phone phone = Phone.launch();
        String nick = nick("Листай");
        phone.signIn(nick, "swipe-password", true);
        phone.awaitSignedIn();

        phone.tap("Участники");
        phone.awaitText(nick + " · вы");
        phone.tap("Каналы");
        assertTrue(phone.hasText("ТЕКСТОВЫЕ КАНАЛЫ"));

        // A finger moving left turns forward: channels to chat, then to members.
        swipe(phone, 250, 50);
        assertFalse(phone.hasText("ТЕКСТОВЫЕ КАНАЛЫ"));
        assertTrue(phone.hasText("Сообщение"));
        swipe(phone, 250, 50);
        assertTrue(phone.hasText(nick + " · вы"));
        // On the last page already, a further leftward swipe keeps members shown.
        swipe(phone, 250, 50);
        assertTrue(phone.hasText(nick + " · вы"));
        // A finger moving right turns back one page.
        swipe(phone, 50, 250);
        assertTrue(phone.hasText("Сообщение"));

        // Back steps to the previous page; a second back from the first page finishes the
        // activity.
        phone.activity.onBackPressed();
        phone.idle();
        assertTrue(phone.hasText("ТЕКСТОВЫЕ КАНАЛЫ"));
        phone.activity.onBackPressed();
        assertTrue(phone.activity.isFinishing());
    }

    /** J13: an idle session closes 60 s after the app is hidden and signs in again when shown. */
    @Test public void idleSessionClosesAndReturns() {
        Phone phone = Phone.launch();
        String nick = nick("Фон");
        phone.signIn(nick, "idle-password", true);
        phone.awaitText("# общий");
        phone.controller.pause().stop();
        // 59 s of looper time must not close the session; the 60th second must.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        assertFalse(server.log.contains("left " + nick));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        phone.await("closed", () -> server.log.contains("left " + nick));

        phone.controller.start().resume();
        // Exactly two sign-ins in the log: the first and the one after the app is shown again.
        phone.await("signed in again", () -> server.log.stream().filter(("signed in " + nick)::equals).count() == 2);
        phone.awaitText("# общий");
        // The nickname is kept under "nickname" in the "voice" preferences.
        assertEquals(nick, phone.activity.getSharedPreferences("voice", 0).getString("nickname", ""));
    }
}
