/*
 * Robolectric tests of the account flows against the test server from ServerTest, driving the app
 * through Phone as a user would. They cover registration, the form's own length checks and the
 * server's refusals. They also check that a second device is blocked while the first is connected.
 * The last test covers the remembered sign-in: kept in the "voice" preferences when the box is
 * ticked, used on the next launch, and cleared by logging out through the confirmation dialog.
 */
package ru.valrotra.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AccountTest extends ServerTest {
    /** J2: a new nick and password create the account and open the signed-in screen. */
    @Test public void registerOpensSignedInScreen() {
        Phone phone = Phone.launch();
        String nick = nick("Лиса");
        phone.signIn(nick, "пароль-123", true);
        phone.awaitText("ТЕКСТОВЫЕ КАНАЛЫ");
        phone.awaitText("Вход выполнен");
        // Reads the server's log, so the test proves the account exists on the server and not only
        // that the screen changed.
        assertTrue(server.log.contains("registered " + nick));
    }

    /** J3: the form's limits, the server's refusals, then a good sign-in. */
    @Test public void signInChecksFormAndServer() {
        String nick = nick("Ёж");
        Phone first = Phone.launch();
        first.signIn(nick, "secret-pass", true);
        first.awaitText("ТЕКСТОВЫЕ КАНАЛЫ");

        Phone phone = Phone.launch();
        // "ab" has two characters, below the three the form asks for, so the message is asserted
        // at once without awaiting the server.
        phone.signIn("ab", "secret-pass", false);
        assertTrue(phone.hasText("Введите ник длиной от 3 до 24 символов."));
        // "7-chars" has seven characters, one short of the minimum of eight.
        phone.signIn(nick, "7-chars", false);
        assertTrue(phone.hasText("Пароль должен содержать минимум 8 символов"));
        phone.signIn(nick, "wrong-pass", false);
        phone.awaitText("Неверный ник или пароль.");
        phone.signIn(nick, "secret-pass", false);
        // The first phone is still connected with this account, so a correct password is still
        // refused as already connected.
        phone.awaitText("уже подключ");
        assertTrue(phone.hasText("Для проверки с компьютером используйте второй аккаунт."));

        // Destroying the first activity ends its session, after which the same credentials go
        // through.
        first.controller.pause().stop().destroy();
        phone.signIn(nick, "secret-pass", false);
        phone.awaitText("ТЕКСТОВЫЕ КАНАЛЫ");
    }

    /** J4 and J5: a ticked box keeps the sign-in for the next start; logging out forgets it. */
    @Test public void rememberedSignInAndLogout() {
        String nick = nick("Сова");
        Phone phone = Phone.launch();
        phone.tap("Создать аккаунт");
        phone.type(nick, "long-password");
        // The remember box is ticked by hand, because signIn never touches it.
        phone.find(android.widget.CheckBox.class).setChecked(true);
        phone.tap("Создать аккаунт");
        phone.awaitText("ТЕКСТОВЫЕ КАНАЛЫ");
        phone.controller.pause().stop().destroy();

        Phone again = Phone.launch();
        // No sign-in happens here; reaching the channels screen shows the remembered credentials
        // were used at start.
        again.awaitText("ТЕКСТОВЫЕ КАНАЛЫ");
        assertTrue(again.hasText(nick));

        again.tap("Выйти из аккаунта");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Выйти", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        again.idle();
        assertTrue(again.hasText("Войти в мир Айрис"));
        // The "voice" preferences hold the remembered sign-in; after logout restore on them must
        // give null.
        SharedPreferences prefs = again.activity.getSharedPreferences("voice", 0);
        assertNull(SessionResume.restore(prefs));
        again.controller.pause().stop().destroy();

        Phone unticked = Phone.launch();
        unticked.signIn(nick, "long-password", false);
        unticked.awaitText("ТЕКСТОВЫЕ КАНАЛЫ");
        // Signing in with the box unticked leaves nothing remembered.
        assertFalse(SessionResume.hasRemembered(prefs));
    }
}
