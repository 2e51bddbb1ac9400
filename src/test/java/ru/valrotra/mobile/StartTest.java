/*
 * Launches the app once and checks the sign-in screen: the activity class, both art views, the
 * headline, the version label, the check box label, and that the bundled images decode.
 */
package ru.valrotra.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /** J1: the launcher opens MainActivity on the sign-in form with its art. */
    @Test public void launcherOpensSignInForm() {
        Phone phone = Phone.launch();
        Activity activity = phone.activity;
        assertEquals(MainActivity.class, activity.getClass());
        assertNotNull(phone.find(LoginArt.class));
        assertNotNull(phone.find(FoxView.class));
        assertTrue(phone.hasText("Войти в мир Айрис"));
        assertTrue(phone.hasText("Айрис · v0.2.2"));
        assertEquals("Запомнить вход", phone.find(CheckBox.class).getText().toString());
        // decodeStream returns null for data it cannot read as an image, so each of these
        // resources must hold a valid bitmap.
        for (int art : new int[] {R.raw.login_art, R.raw.setup_fox, R.drawable.iris_icon})
            assertNotNull(BitmapFactory.decodeStream(activity.getResources().openRawResource(art)));
    }
}
