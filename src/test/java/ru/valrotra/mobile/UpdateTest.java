/*
 * Runs the in-app update through the UI against a local ReleaseFeed and the shared server. Real
 * APKs are built with aapt, and the application's sourceDir points at the installed one. Package
 * manager shadows supply the signatures and archive info. The test steps through the banner, the
 * download, and the unknown-sources and installer intents by delivering activity results itself,
 * then waits for each update_report line in the server log. Preferences carry state between
 * stages: staged_login before installing, and release for the report after an upgrade.
 */
package ru.valrotra.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Random;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import ru.valrotra.stubs.ReleaseFeed;
import ru.valrotra.stubs.ReleaseTool;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest extends ServerTest {
    @Rule public final TemporaryFolder folder = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private ReleaseFeed feed;

    @After public void stopFeed() {
        if (feed != null) feed.stop();
    }

    /** An APK made by aapt: the given version around the same 96 KiB of assets. */
    static File apk(File dir, String version, int code) throws Exception {
        // The manifest sits in a folder named by the version code, so two versions built in one
        // dir do not overwrite each other, while the assets folder is shared.
        File assets = new File(dir, "assets"), manifest = new File(dir, code + "/AndroidManifest.xml");
        // mkdirs is true only when it creates the folder, so the payload is written once per dir.
        // Both APKs then carry the same seeded 96 KiB, which block reuse relies on.
        if (assets.mkdirs()) {
            byte[] payload = new byte[96 * 1024];
            new Random(4).nextBytes(payload);
            Files.write(new File(assets, "payload.bin").toPath(), payload);
        }
        manifest.getParentFile().mkdirs();
        Files.write(manifest.toPath(), ("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
            + " package=\"ru.valrotra.mobile\" android:versionCode=\"" + code + "\" android:versionName=\"" + version
            + "\"/>").getBytes("UTF-8"));
        File out = new File(dir, code + "/iris.apk");
        // Needs aapt on the path and the framework resources at this location. The -f flag
        // overwrites an existing output.
        Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", manifest.getPath(), "-A", assets.getPath(),
            "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", out.getPath()).inheritIO().start();
        // A non-zero exit fails the test at once instead of returning an incomplete APK.
        assertEquals(0, aapt.waitFor());
        return out;
    }

    private static void tapBanner(Phone phone) {
        // Clicks the parent of the label, since the label sits inside the clickable banner. Every
        // exact match is clicked.
        for (View view : phone.views())
            if (view instanceof TextView && ((TextView) view).getText().toString().equals("Обновить Айрис до 0.2.3"))
                ((View) view.getParent()).performClick();
    }

    static byte[] read(InputStream input) throws Exception {
        // try-with-resources closes the stream even when reading fails.
        try (InputStream stream = input) {
            return stream.readAllBytes();
        }
    }

    /** J14: banner, download reusing the installed APK and a partial file, checks, installer, reports. */
    @Test public void updateDownloadsVerifiesAndInstalls() throws Exception {
        File installed = apk(folder.getRoot(), "0.2.2", 4), next = apk(folder.getRoot(), "0.2.3", 5);
        File feedFolder = folder.newFolder("feed");
        JSONObject release = new JSONObject(new String(Files.readAllBytes(
            ReleaseTool.publish(next, "0.2.3", 5, feedFolder, false).toPath()), "UTF-8"));
        feed = ReleaseFeed.start(feedFolder);
        byte[] apk = Files.readAllBytes(next.toPath());

        PackageManager pm = app.getPackageManager();
        // sourceDir points at the 0.2.2 APK, which fetch can use as the old file for block reuse.
        app.getApplicationInfo().sourceDir = installed.getPath();
        Signature[] publisher = {new Signature(new byte[] {4, 2})};
        // The installed package and the archive below get the same signatures, so the publisher
        // comparison matches.
        shadowOf(pm).getInternalMutablePackageInfo(app.getPackageName()).signatures = publisher;
        PackageInfo archive = new PackageInfo();
        archive.packageName = app.getPackageName();
        archive.versionName = "0.2.3";
        archive.setLongVersionCode(5);
        archive.signatures = publisher;
        File updates = UpdateProvider.directory(app);
        updates.mkdirs();
        String hash = release.getString("SHA256");
        // Archive info is registered for the path where the finished download is stored under its
        // hash, so the checks find version 0.2.3, code 5, with the publisher's signature.
        shadowOf(pm).setPackageArchiveInfo(new File(updates, hash + ".apk").getPath(), archive);
        // A 30,000-byte part file lets the download resume instead of starting over.
        Files.write(new File(updates, hash + ".part").toPath(), Arrays.copyOf(apk, 30_000));

        Phone phone = Phone.launch();
        phone.signIn(nick("Обнова"), "update-password", true);
        phone.awaitSignedIn();
        phone.awaitText("Обновить Айрис до 0.2.3");
        tapBanner(phone);
        assertTrue(phone.find(FoxView.class) != null);
        phone.awaitText("Разрешите установку обновлений");
        assertTrue(phone.hasText("Подтвердите установку в Android"));
        // Reusing the installed APK plus resuming the part must leave less than half the file to
        // download.
        assertTrue(feed.served() > 0 && feed.served() < apk.length / 2);

        ShadowActivity host = shadowOf(phone.activity);
        Intent allow = host.getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, allow.getAction());
        // Grants the permission before returning RESULT_OK, so the activity goes on to the
        // installer intent.
        shadowOf(pm).setCanRequestPackageInstalls(true);
        host.receiveResult(allow, Activity.RESULT_OK, null);
        Intent install = host.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
        Uri uri = install.getData();
        assertEquals("ru.valrotra.mobile.updates", uri.getAuthority());
        // The installer gets a content URI from the updates provider, and reading it back must
        // give the exact APK bytes.
        assertArrayEquals(apk, read(app.getContentResolver().openInputStream(uri)));
        String staged = app.getSharedPreferences("voice", 0).getString("staged_login", "");
        // A staged sign-in is saved in the voice preferences before the installer runs.
        assertTrue(staged, staged.contains("\"grade\":5"));

        // Cancelling the installer must show the hint to return to the installation and remove the
        // staged sign-in.
        host.receiveResult(install, Activity.RESULT_CANCELED, null);
        phone.idle();
        assertTrue(phone.screen(), phone.hasText("Нажмите, чтобы вернуться к установке."));
        assertTrue(!app.getSharedPreferences("voice", 0).contains("staged_login"));
        // Each stage from start to cancel must reach the server as an update_report line. await
        // polls until the line appears.
        for (String stage : new String[] {"started", "verified", "installing", "cancelled"})
            phone.await(stage + " reported", () -> server.log.stream().anyMatch(
                line -> line.startsWith("update_report") && line.contains("\"stage\":\"" + stage + "\"")));
    }

    /** J14: a badly signed manifest shows no banner; an APK that fails its checks is not installed. */
    @Test public void refusedReleasesAreNotInstalled() throws Exception {
        File feedFolder = folder.newFolder("feed");
        // Published with the other signature form, then the version is changed so the signature no
        // longer matches.
        File manifest = ReleaseTool.publish(apk(folder.getRoot(), "0.2.3", 5), "0.2.3", 5, feedFolder, true);
        String signed = new String(Files.readAllBytes(manifest.toPath()), "UTF-8");
        Files.write(manifest.toPath(), signed.replace("\"0.2.3\"", "\"0.2.4\"").getBytes("UTF-8"));
        feed = ReleaseFeed.start(feedFolder);
        Phone phone = Phone.launch();
        // One feed request means the manifest was read. The sleep and idle give the refusal time
        // to reach the UI before the missing banner is checked.
        phone.await("manifest read", () -> feed.log.size() == 1);
        Thread.sleep(300);
        phone.idle();
        assertTrue(!phone.hasText("Обновить Айрис"));

        Files.write(manifest.toPath(), signed.getBytes("UTF-8"));
        // Restores the valid manifest and advances main looper time by 60 s, so a re-check
        // scheduled within that time can run and show the banner.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        phone.awaitText("Обновить Айрис до 0.2.3");
        // Unlike the test above, no archive info or signatures are registered, so the downloaded
        // APK fails its checks and the failure text appears.
        tapBanner(phone);
        phone.awaitText("Не удалось подтвердить подлинность APK. Нажмите, чтобы продолжить.");
        phone.await("failed reported", () -> server.log.stream().anyMatch(line -> line.startsWith("update_report")
            && line.contains("\"stage\":\"failed\"")));
    }

    /** J14: the upgraded app reports "installed" before sign-in, through its own socket. */
    @Test public void upgradedAppReportsInstalled() {
        // Seeds the release preferences. The launched app, whose version is 0.2.2, must report
        // installed from 0.2.1 to 0.2.2 without signing in.
        app.getSharedPreferences("release", 0).edit().putInt("attempt", 4).putString("from", "0.2.1").apply();
        Phone phone = Phone.launch();
        phone.await("installed reported", () -> server.log.stream().anyMatch(line -> line.startsWith("update_report")
            && line.contains("\"stage\":\"installed\",\"from\":\"0.2.1\",\"to\":\"0.2.2\"")));
        // from is removed after reporting, so a later launch has nothing left to report.
        assertTrue(!app.getSharedPreferences("release", 0).contains("from"));
    }
}
