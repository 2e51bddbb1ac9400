/*
 * Keeps two sign-ins as JSON strings in the given SharedPreferences. The remembered one is written
 * by remember, read back by restore and cleared by forget. The staged one is tagged by stage with
 * a version code, and take hands it out once when that code equals BuildConfig.VERSION_CODE. Both
 * are built by login as {"nick","password"} and read through parse, which turns a missing or
 * unreadable string into null, so callers only ever see a JSONObject or null. Writes use apply, so
 * they reach disk asynchronously.
 */
package ru.valrotra.mobile;

import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

/** Сохранённые входы: «Запомнить вход» и вход, отложенный до обновлённой версии. */
final class SessionResume {
    private static final String REMEMBERED = "remembered_login";
    private static final String STAGED = "staged_login";

    private SessionResume() {}

    static void remember(SharedPreferences prefs, String nick, String password) {
        prefs.edit().putString(REMEMBERED, login(nick, password).toString()).apply();
    }

    /** {"nick":…,"password":…} or null when nothing is remembered. */
    static JSONObject restore(SharedPreferences prefs) {
        return parse(prefs.getString(REMEMBERED, null));
    }

    static boolean hasRemembered(SharedPreferences prefs) {
        // True only when the stored string parses; an entry that is present but corrupt counts as
        // nothing remembered.
        return restore(prefs) != null;
    }

    static void forget(SharedPreferences prefs) {
        prefs.edit().remove(REMEMBERED).apply();
    }

    /** Keeps the sign-in for the app of that version code. */
    static void stage(SharedPreferences prefs, int versionCode, String nick, String password) {
        try {
            // The version code goes under "grade", the key take compares with
            // BuildConfig.VERSION_CODE.
            prefs.edit().putString(STAGED, login(nick, password).put("grade", versionCode).toString()).apply();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Hands the staged sign-in out once, and only to the version it was staged for. */
    static JSONObject take(SharedPreferences prefs) {
        JSONObject staged = parse(prefs.getString(STAGED, null));
        // optInt gives 0 when "grade" is absent. An entry staged for another version code is left
        // in place, not removed.
        if (staged == null || staged.optInt("grade") != BuildConfig.VERSION_CODE) return null;
        // Removed before returning, so a second take returns null.
        discard(prefs);
        return staged;
    }

    static void discard(SharedPreferences prefs) {
        prefs.edit().remove(STAGED).apply();
    }

    private static JSONObject login(String nick, String password) {
        try {
            return new JSONObject().put("nick", nick).put("password", password);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject parse(String saved) {
        if (saved == null) return null;
        try {
            return new JSONObject(saved);
        } catch (JSONException e) {
            // Corrupt JSON is treated as if nothing were saved; the unreadable string itself stays
            // in the preferences.
            return null;
        }
    }
}
