/*
 * Tests how the app copes when the server goes away. A planned pause carries its kind and time in
 * the close reason, and reconnect probes back off. An unplanned stop shows the offline text.
 * Outage's helpers parse close reasons and format elapsed times. Probes are counted from the
 * server log as answers with 503.
 */
package ru.valrotra.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OutageTest extends ServerTest {
    private long refusals() {
        // Counts 503 answers in the whole log; the test takes a baseline before the pause so only
        // new ones count.
        return server.log.stream().filter(line -> line.startsWith("answered 503")).count();
    }

    /** J12: a planned pause shows its text and time, probes back off, and resume signs in again. */
    @Test public void pauseBacksOffAndResumes() throws Exception {
        Phone phone = Phone.launch();
        String nick = nick("Пауза");
        phone.signIn(nick, "pause-password", true);
        phone.awaitSignedIn();
        long before = refusals();
        server.command("pause");
        phone.awaitText("Сервер временно остановлен. Скоро Айрис снова заработает.\nСервер недоступен: ");
        try {
            // Probes are due 1, 3, 7, 15 and 31 s after the close.
            List<Integer> due = Arrays.asList(1, 3, 7, 15, 31);
            // Looper time steps one second at a time, and after each step the probe count must
            // equal those due so far; at second 5 exactly two (1 and 3).
            for (int second = 1, seen = 0; second <= 31; second++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                if (due.contains(second)) {
                    int expected = ++seen;
                    phone.await("probe " + expected, () -> refusals() - before == expected);
                    // A real second and a looper run give the probe's answer time to arrive before
                    // the next step.
                    Thread.sleep(1000);
                    phone.idle();
                }
                assertEquals("probes by " + second + " s", seen, refusals() - before);
            }
            assertTrue(phone.hasText("Подключение… · "));
        } finally {
            // Resume is sent even if an assertion fails, so the server is left running.
            server.command("resume");
        }
        // Looper time is advanced so the next attempt can run against the resumed server.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        phone.await("signed in again", () -> server.log.stream().filter(("signed in " + nick)::equals).count() == 2);
        phone.awaitText("# общий");
    }

    /** J12: a server that stops answering gives the unplanned text. */
    @Test public void stoppedServerIsAnOutage() throws IOException {
        Phone phone = Phone.launch();
        phone.signIn(nick("Сбой"), "crash-password", true);
        phone.awaitText("# общий");
        server.stop();
        try {
            phone.awaitText(Outage.OFFLINE + "\nСервер недоступен: ");
        } finally {
            // Restarted even on failure, so the server is not left stopped.
            server.start();
        }
    }

    @Test public void closeReasonsAndElapsedTimes() {
        assertTrue(Outage.fromClose("iris:pause:1700000000", 0).planned());
        assertTrue(Outage.fromClose("iris:update:1700000000", 0).text().startsWith("Приносим свои извинения! Обновляем"));
        // None of these is a planned pause: missing, empty, no time, time 0, non-numeric, unknown
        // kind, extra field.
        for (String reason : new String[] {null, "", "iris:pause", "iris:pause:0", "iris:pause:x", "iris:stop:5", "iris:pause:5:6"})
            assertTrue(reason, !Outage.fromClose(reason, 0).planned());
        assertTrue(Outage.fromClose(null, 0).text().startsWith(Outage.OFFLINE));
        // A pause time 100 s in the future shows as "0 с", never negative.
        assertEquals("0 с", Outage.fromClose("iris:pause:" + (Outage.now() + 100), 0).duration());
        // 3661 = 3600 + 60 + 1 gives hours, minutes and seconds. Zero hours are left out for 60,
        // and a year plus a day shows years and days.
        assertEquals("1 ч 1 мин 1 с", Outage.elapsed(3661));
        assertEquals("1 мин 0 с", Outage.elapsed(60));
        assertEquals("1 г. 1 дн. 0 с", Outage.elapsed(31_536_000 + 86_400));
    }
}
