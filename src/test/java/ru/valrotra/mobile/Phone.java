/*
 * Drives one launched MainActivity in tests. launch resolves the launcher activity from the
 * package manager, sets it up with Robolectric and adds it to the static open list, so closeAll
 * can destroy every phone a test left running. Reading and tapping go through views, which walks
 * the decor view and keeps only shown views, so find, screen, tap and type see what a user would.
 * await runs the main looper in real time for up to 15 s, for work arriving from other threads.
 */
package ru.valrotra.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Test helper: the app started from its launcher under Robolectric, read and tapped as a user would. */
final class Phone {
    /**
     * Shared by all phones of a test and emptied by closeAll.
     */
    static final List<Phone> open = new ArrayList<>();
    final ActivityController<? extends Activity> controller;
    final MainActivity activity;

    private Phone(ActivityController<? extends Activity> controller) {
        this.controller = controller;
        // The cast fails if the launcher activity is not a MainActivity.
        activity = (MainActivity) controller.get();
        open.add(this);
    }

    static Phone launch() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        try {
            Class<? extends Activity> type =
                Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
            // setup carries the activity through create, start and resume, so it is on screen when
            // launch returns.
            return new Phone(Robolectric.buildActivity(type, launcher).setup());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    static void closeAll() {
        // Phones a test already destroyed itself are skipped.
        for (Phone phone : open) if (!phone.activity.isDestroyed()) phone.controller.pause().stop().destroy();
        open.clear();
    }

    List<View> views() {
        List<View> all = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), all);
        return all;
    }

    private static void collect(View view, List<View> all) {
        // A hidden view and its whole subtree are left out.
        if (!view.isShown()) return;
        all.add(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), all);
    }

    <T extends View> T find(Class<T> type) {
        // First match in depth-first order from the decor view, or null when none is shown.
        for (View view : views()) if (type.isInstance(view)) return type.cast(view);
        return null;
    }

    /** Everything the screen shows as text, a line a view. */
    String screen() {
        StringBuilder text = new StringBuilder();
        // Only TextViews count; Button and EditText are TextViews, so labels and typed text appear
        // too.
        for (View view : views()) if (view instanceof TextView) text.append(((TextView) view).getText()).append('\n');
        return text.toString();
    }

    boolean hasText(String part) {
        return screen().contains(part);
    }

    /** Taps the shown button whose label starts with the given text. */
    void tap(String label) {
        for (View view : views())
            if (view instanceof Button && ((Button) view).getText().toString().startsWith(label)) {
                view.performClick();
                // Runs the looper so the click's effects are in place before the next check.
                idle();
                return;
            }
        throw new AssertionError("No button " + label + " on:\n" + screen());
    }

    /** Fills the shown text fields in order. */
    void type(String... values) {
        int next = 0;
        for (View view : views())
            if (view instanceof EditText && next < values.length) ((EditText) view).setText(values[next++]);
    }

    void signIn(String nick, String password, boolean register) {
        // For registration the same label is tapped twice: once to open the form, once to submit
        // it.
        if (register) tap("Создать аккаунт");
        type(nick, password);
        tap(register ? "Создать аккаунт" : "Войти");
    }

    /** Waits for the signed-in screen and lets the login animation finish. */
    void awaitSignedIn() {
        awaitText("Вход выполнен");
        // One second of looper time for the login animation before the channels are expected.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        awaitText("# общий");
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper while real time passes, until the condition holds. */
    void await(String what, BooleanSupplier condition) {
        // Wall clock, not looper time, so background threads such as the network get real time to
        // answer.
        long end = System.currentTimeMillis() + 15_000;
        while (System.currentTimeMillis() < end) {
            idle();
            // The condition is checked after each looper run, polling every 20 ms.
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("Waited for " + what + " on:\n" + screen());
    }

    void awaitText(String part) {
        await(part, () -> hasText(part));
    }
}
