/*
 * Checks for a newer phone release, downloads it behind a progress overlay, verifies the APK and
 * opens the Android installer. Checks and downloads run on one worker thread, and their results
 * are posted back to the main handler, which updates the shared flags (checking, busy, ready,
 * installerOpen). While active, a check is rescheduled every 60 seconds. beforeReconnect holds a
 * reconnect callback until a check finishes without starting a download, or until a download or
 * install attempt ends. The activity must pass its results to result(). The "attempt" and "from"
 * preferences record a started download, so a launch at that version code reports the update as
 * installed.
 */
package ru.valrotra.mobile;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Checks for newer releases of the phone app, downloads and verifies them,
 * and hands the verified APK to the Android installer.
 */
final class PhoneUpdates {
    private final MainActivity activity;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final VoiceScreen screen;
    private final SharedPreferences prefs;
    /**
     * True between start() and pause(); polling and opening the installer depend on it.
     */
    private boolean active;
    /**
     * Set when a download begins and cleared only on failure or reset(); it blocks checks and a
     * second download.
     */
    private boolean busy;
    private boolean checking;
    /**
     * Pending reconnect, run at most once by continueReconnect().
     */
    private Runnable reconnect;
    private boolean closed;

    private MobileRelease release;
    private FoxView fox;
    private TextView label, stats;
    /**
     * Volatile because the worker writes it in update() while main-thread reports read it.
     */
    private volatile long received;
    /**
     * Verified staged APK waiting for the installer; null when none.
     */
    private File ready;
    private boolean installerOpen;
    private Uri installerUri;
    /**
     * Message of the last banner, shown again when a later check finds the same release code.
     */
    private String lastError;

    /**
     * Request codes that result() uses to recognise its own activity results.
     */
    private static final int ALLOW_INSTALL = 671;
    private static final int INSTALL = 672;
    private static final Uri MANUAL_DOWNLOAD = Uri.parse("https://helper-app.example/");
    /**
     * One shared instance, so removeCallbacks cancels exactly the scheduled poll.
     */
    private final Runnable poll = this::check;

    PhoneUpdates(MainActivity activity, VoiceScreen screen) {
        this.activity = activity;
        this.screen = screen;
        prefs = activity.getSharedPreferences("release", MainActivity.MODE_PRIVATE);
        // An attempt recorded for this version code with its "from" entry is reported as installed
        // once; removing "from" stops repeats on later launches.
        int attempt = prefs.getInt("attempt", -1);
        if (attempt == BuildConfig.VERSION_CODE && prefs.contains("from")) {
            activity.reportUpdate("installed", prefs.getString("from", BuildConfig.VERSION_NAME),
                    BuildConfig.VERSION_NAME, 0, "");
            prefs.edit().remove("from").apply();
        }
    }

    void start() {
        active = true;
        // An already verified download goes straight to the installer
        // without checking or downloading again.
        if (ready != null && !installerOpen) launch();
        else if (!busy && !installerOpen) check();
    }
    /**
     * A running check or download still finishes, but its callbacks see active false, so they
     * neither reschedule polling nor launch the installer.
     */
    void pause()   { active = false; main.removeCallbacks(poll); }
    /**
     * Posted callbacks are all dropped and the worker is interrupted; lambdas that were already
     * posted return early on closed.
     */
    void close()   { closed = true; main.removeCallbacksAndMessages(null); worker.shutdownNow(); }

    private void check() {
        // Only one check runs at a time, and none runs during a download or while the installer is
        // open.
        if (closed || checking || busy || !active) return;
        checking = true;
        main.removeCallbacks(poll);
        worker.execute(() -> {
            MobileRelease found = null;
            try {
                found = MobileRelease.check(activity);
            } catch (Exception ignored) {
                // Treated as no release available.
            }
            // Effectively final copy so the posted lambda can capture it.
            MobileRelease latest = found;
            main.post(() -> {
                if (closed) return;
                checking = false;
                // Only releases above this version code count. A different code clears the error left
                // by the previous one.
                if (latest != null && latest.code > BuildConfig.VERSION_CODE) {
                    if (release == null || release.code != latest.code) lastError = null;
                    release = latest;
                    // Downloads start on their own only when a reconnect is waiting and this code
                    // was not already attempted. If "attempt" already holds the latest code, the
                    // banner is shown instead of downloading again.
                    if (active && reconnect != null && prefs.getInt("attempt", 0) != latest.code) download();
                    else if (!busy && !installerOpen) banner(lastError);
                }
                // If a download just started, busy is true, so the reconnect waits for its failure
                // or for reset().
                if (!busy && !installerOpen) continueReconnect();
                if (active) main.postDelayed(poll, 60_000);
            });
        });
    }

    /**
     * Checks for a release before running reconnect. A newer release than this one
     * is downloaded first; otherwise reconnect runs once the check finishes.
     */
    void beforeReconnect(Runnable reconnect) {
        if (closed || !active) return;
        // A newer callback replaces one already held, so only the latest reconnect runs.
        if (busy || installerOpen) { this.reconnect = reconnect; return; }
        this.reconnect = reconnect;
        main.removeCallbacks(poll);
        check();
    }

    private void continueReconnect() {
        // Cleared before running, so a callback that calls beforeReconnect again can store a new
        // one without it being wiped.
        Runnable resume = reconnect;
        reconnect = null;
        if (resume != null) resume.run();
    }

    /**
     * Density-independent pixels to pixels, for example 16 at density 2.5 gives 40.
     */
    private int dp(int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    /**
     * Adds a centred, full-width label to the parent; the size is in sp.
     */
    private TextView text(LinearLayout parent, String value, int size, int color) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(color);
        view.setGravity(Gravity.CENTER);
        parent.addView(view, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return view;
    }

    /**
     * Does nothing until a release is known. The error is remembered so a later check for the same
     * code shows it again, and a null error shows only the install action.
     */
    private void banner(String error) {
        if (release == null) return;
        lastError = error;
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(16), dp(10), dp(16), dp(10));
        root.setBackgroundColor(0xFF463858);

        LinearLayout action = new LinearLayout(activity);
        action.setOrientation(LinearLayout.VERTICAL);
        action.setGravity(Gravity.CENTER);
        action.setMinimumHeight(dp(48));
        root.addView(action, new LinearLayout.LayoutParams(-1, -2));

        TextView install = text(action, "Обновить Айрис до " + release.version,
                15, 0xFFF7F0FF);
        install.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        action.setFocusable(true);
        // A tap while a download is running or the installer is open does nothing, because
        // download() returns early.
        action.setOnClickListener(v -> download());

        if (error != null) {
            text(action, error, 14, 0xFFE1D1EB);
            TextView download = text(root, "Скачать с сайта · helper-app.example", 15, 0xFFDDCAFF);
            download.setMinHeight(dp(48));
            download.setFocusable(true);
            download.setPaintFlags(download.getPaintFlags()
                    | android.graphics.Paint.UNDERLINE_TEXT_FLAG);
            download.setOnClickListener(v -> {
                try {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, MANUAL_DOWNLOAD));
                } catch (ActivityNotFoundException ignored) {
                    download.setText(MANUAL_DOWNLOAD.toString());
                    download.setTextIsSelectable(true);
                }
            });
        }
        // The error is added to the accessibility description so screen readers announce it with
        // the action.
        action.setContentDescription("Установить Айрис " + release.version
                + (error == null ? "" : ". " + error));
        screen.updateOverlay(root, false);
    }

    /**
     * Assigns fox, label and stats, which the download callbacks and launch() use later. It must
     * run before those callbacks, so download() calls it first. The clickable root keeps taps from
     * reaching the views below, and the scroll view lets the content scroll on short screens.
     */
    private void progressScreen() {
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setClickable(true);
        root.setBackgroundColor(0xFF191324);
        root.setPadding(dp(12), dp(8), dp(12), dp(8));
        fox = new FoxView(activity, true);
        root.addView(fox, new LinearLayout.LayoutParams(dp(116), dp(116)));
        label = text(root, "Подготовка обновления", 22, 0xFFF4EAFF);
        text(root, "Айрис " + BuildConfig.VERSION_NAME + " → " + release.version, 15, 0xFFBEAFCC);
        stats = text(root, "", 15, 0xFFD8C7ED);
        stats.setPadding(0, dp(10), 0, 0);
        ScrollView scroll = new ScrollView(activity);
        scroll.setFillViewport(true);
        scroll.setBackgroundColor(0xFF191324);
        scroll.addView(root);
        screen.updateOverlay(scroll, true);
    }

    private void download() {
        if (closed || busy || installerOpen || release == null) return;
        // The release is captured so a later check that replaces release cannot change this run.
        MobileRelease target = release;
        busy = true;
        received = 0;
        // Recorded before fetching so that, if this version ends up installed, the next launch
        // reports it.
        prefs.edit().putInt("attempt", target.code)
                .putString("from", BuildConfig.VERSION_NAME).apply();
        activity.reportUpdate("started", BuildConfig.VERSION_NAME, target.version, 0, "");
        progressScreen();
        worker.execute(() -> {
            // Mutable slots for the anonymous callback: [0] start time, [1] time of the last
            // screen update, [2] byte count at the first report. The rate therefore counts only
            // bytes fetched in this session.
            long[] started = new long[] { SystemClock.elapsedRealtime(), 0, -1 };
            try {
                File staged = target.fetch(new File(activity.getApplicationInfo().sourceDir),
                        UpdateProvider.directory(activity), new MobileRelease.Progress() {
                            @Override public void retry(int attempt, int seconds) {
                                main.post(() -> {
                                    if (closed) return;
                                    label.setText("Продолжим через " + seconds + " с");
                                    activity.reportUpdate("retrying", BuildConfig.VERSION_NAME,
                                            target.version, received, "Попытка " + attempt);
                                });
                            }

                            @Override public void update(long bytes, long size, long local) {
                                received = bytes;
                                long now = SystemClock.elapsedRealtime();
                                // Screen updates are throttled to one per 80 ms. The first report
                                // (0 bytes) and the final one (bytes equal to size) always get
                                // through.
                                if (bytes != 0 && bytes < size && now - started[1] < 80) return;
                                started[1] = now;
                                if (started[2] < 0) started[2] = bytes;
                                // Bytes fetched this session times 1000, over the milliseconds
                                // since start, gives bytes per second. For example, 512000 bytes
                                // in 2000 ms gives 256000, shown as 250.0 КиБ/с. The max(1, …)
                                // prevents division by zero.
                                long rate = Math.max(0, bytes - started[2]) * 1000
                                        / Math.max(1, now - started[0]);
                                main.post(() -> {
                                    if (closed) return;
                                    // An unknown size of 0 shows the bar as full.
                                    fox.progress(size == 0 ? 1 : (float) bytes / size);
                                    label.setText(size == bytes ? "Проверяем обновление" : "Загружаем обновление");
                                    String value = "Скачано " + bytes(bytes) + " из " + bytes(size);
                                    if (bytes < size) {
                                        value += "\nОсталось " + bytes(size - bytes)
                                                + "  ·  " + bytes(rate) + "/с";
                                    }
                                    if (local > 0) value += "\nУже на телефоне " + bytes(local);
                                    stats.setText(value);
                                });
                            }
                        });
                // Runs on the worker, so a mismatch throws into the catch below and the download
                // never counts as ready.
                verifyApk(target, staged);
                main.post(() -> {
                    if (closed) return;
                    activity.reportUpdate("verified", BuildConfig.VERSION_NAME, target.version,
                            received, "");
                    ready = staged;
                    fox.progress(1);
                    label.setText("Устанавливаем Айрис");
                    stats.setText("Подтвердите установку в Android");
                    // If the app is in the background, start() opens the installer later because
                    // ready is set.
                    if (active) launch();
                });
            } catch (Exception error) {
                main.post(() -> {
                    if (closed) return;
                    busy = false;
                    ready = null;
                    // Verification failures throw SecurityException and get their own message; any
                    // other error is shown as an interrupted download.
                    String message = error instanceof SecurityException
                            ? "Не удалось подтвердить подлинность APK."
                            : "Загрузка прервана. Проверенные части сохранены.";
                    activity.reportUpdate("failed", BuildConfig.VERSION_NAME, target.version,
                            received, message);
                    banner(message + " Нажмите, чтобы продолжить.");
                    continueReconnect();
                    // A poll that fired during the download was dropped, so polling restarts here.
                    if (active) { main.removeCallbacks(poll); main.postDelayed(poll, 60_000); }
                });
            }
        });
    }

    private static String bytes(long value) {
        // Binary units: 1536 gives "1.5 КиБ" and 1048576 gives "1.0 МиБ"; the decimal separator
        // follows the locale.
        if (value < 1024) return value + " Б";
        if (value < 1024 * 1024) return String.format(Locale.getDefault(), "%.1f КиБ", value / 1024.0);
        return String.format(Locale.getDefault(), "%.1f МиБ", value / (1024.0 * 1024));
    }

    /**
     * The archive must have this app's package name and match the release's version name and code
     * exactly. Its signers must equal the installed app's signers, compared as arrays in order and
     * with an empty set rejected. From Android P on, signingInfo is used when present, otherwise
     * the older signatures field.
     */
    private void verifyApk(MobileRelease target, File staged) throws Exception {
        PackageManager pm = activity.getPackageManager();
        int flags;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            flags = PackageManager.GET_SIGNING_CERTIFICATES | PackageManager.GET_SIGNATURES;
        else flags = PackageManager.GET_SIGNATURES;
        PackageInfo update = pm.getPackageArchiveInfo(staged.getPath(), flags);
        PackageInfo installed = pm.getPackageInfo(activity.getPackageName(), flags);
        if (update == null || !activity.getPackageName().equals(update.packageName)
                || !target.version.equals(update.versionName)
                || target.code != (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? update.getLongVersionCode() : update.versionCode))
            throw new SecurityException("Wrong APK identity");
        Signature[] updateSigners = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                && update.signingInfo != null
                ? update.signingInfo.getApkContentsSigners()
                : update.signatures;
        Signature[] installedSigners = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                && installed.signingInfo != null
                ? installed.signingInfo.getApkContentsSigners()
                : installed.signatures;
        if (updateSigners == null || installedSigners == null || updateSigners.length == 0
                || !Arrays.equals(updateSigners, installedSigners))
            throw new SecurityException("Wrong APK publisher");
    }

    private void launch() {
        if (installerOpen || ready == null || !active) return;
        try {
            // Set before the settings path too, so start() and check() do not act again while
            // another screen is open; result() clears it.
            installerOpen = true;
            if (!activity.getPackageManager().canRequestPackageInstalls()) {
                label.setText("Разрешите установку обновлений");
                activity.startActivityForResult(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + activity.getPackageName())), ALLOW_INSTALL);
                return;
            }
            Uri uri = new Uri.Builder().scheme("content")
                    .authority(activity.getPackageName() + ".updates")
                    .appendPath(ready.getName()).build();
            Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE)
                    .setDataAndType(uri, "application/vnd.android.package-archive");
            // Only a system installer is looked up. When one resolves, the intent targets it
            // directly and it gets an explicit read grant, kept in installerUri so reset() can
            // revoke it.
            ResolveInfo resolved = activity.getPackageManager().resolveActivity(intent,
                    PackageManager.MATCH_DEFAULT_ONLY | PackageManager.MATCH_SYSTEM_ONLY);
            if (resolved != null && resolved.activityInfo != null) {
                String target = resolved.activityInfo.packageName;
                intent.setPackage(target);
                activity.grantUriPermission(target, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                installerUri = uri;
            }
            // The clip data and flag also grant read access to whatever handles the intent when no
            // system installer resolved.
            intent.setClipData(ClipData.newRawUri("Айрис", uri));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // Asks the installer to return a result code, which arrives in result() under INSTALL.
            intent.putExtra(Intent.EXTRA_RETURN_RESULT, true);
            activity.stageUpgradeLogin(release.code);
            activity.reportUpdate("installing", BuildConfig.VERSION_NAME, release.version, received, "");
            activity.startActivityForResult(intent, INSTALL);
        } catch (RuntimeException launchFailed) {
            activity.reportUpdate("install_failed", BuildConfig.VERSION_NAME,
                    release.version, received, "Не удалось открыть установщик Android.");
            reset("Откройте здесь установку ещё раз.");
        }
    }

    /**
     * Returns to idle: revokes the installer's grant, clears the download state, shows the banner,
     * runs any waiting reconnect and restarts polling.
     */
    private void reset(String error) {
        activity.discardUpgradeLogin();
        if (installerUri != null) {
            activity.revokeUriPermission(installerUri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION);
            installerUri = null;
        }
        busy = false; installerOpen = false; ready = null; banner(error);
        continueReconnect();
        if (active) { main.removeCallbacks(poll); main.postDelayed(poll, 60_000); }
    }

    void result(int request, int result, Intent data) {
        // Results for other request codes are left untouched.
        if (request != ALLOW_INSTALL && request != INSTALL) return;
        installerOpen = false;
        // A successful install is not reported here; the next launch reports it from the stored
        // attempt.
        if (request == INSTALL && release != null && result != Activity.RESULT_OK)
            activity.reportUpdate(result == Activity.RESULT_CANCELED ? "cancelled" : "install_failed",
                    BuildConfig.VERSION_NAME, release.version, received,
                    result == Activity.RESULT_CANCELED
                            ? "Отменено на телефоне." : "Системный установщик Android завершился с ошибкой.");
        // Once the install permission is granted, the installer opens again with the same verified
        // file. Every other outcome, including any INSTALL result, goes through reset().
        if (request == ALLOW_INSTALL && ready != null
                && activity.getPackageManager().canRequestPackageInstalls()) {
            if (active) launch();
            return;
        }
        reset(request == ALLOW_INSTALL
                ? "Для установки разрешите этот источник в Android."
                : "Нажмите, чтобы вернуться к установке.");
    }
}
