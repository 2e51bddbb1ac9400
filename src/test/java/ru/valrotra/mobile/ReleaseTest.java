/*
 * Checks MobileRelease's signed manifest and block download against a local feed. Each fetch test
 * serves one manifest from a MockWebServer on the fixed ReleaseFeed port, followed by scripted
 * range answers. It then turns the outcome into a string: success or the error message, plus the
 * number of requests after the manifest, so a refusal shows how far the download got. Other tests
 * publish real files with ReleaseTool into a ReleaseFeed and assert on the bytes it served. The
 * signature covers the newline-joined fields, so editing any one field must break it.
 */
package ru.valrotra.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import java.io.File;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.valrotra.stubs.ReleaseFeed;
import ru.valrotra.stubs.ReleaseTool;

@RunWith(RobolectricTestRunner.class)
public class ReleaseTest {
    @Rule public final TemporaryFolder folder = new TemporaryFolder();
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * A fixed 20,000-byte payload, filled from seed 7 in the initializer, so every run and every
     * test instance sees the same bytes and hashes.
     */
    private final byte[] apk = new byte[20_000];
    /**
     * Records each retry as attempt:seconds. A fresh test instance starts with it empty, so it
     * only ever holds the retries of one test.
     */
    private final List<String> retries = new ArrayList<>();
    private final MobileRelease.Progress progress = new MobileRelease.Progress() {
        @Override public void update(long done, long total, long reused) {}
        @Override public void retry(int attempt, int seconds) { retries.add(attempt + ":" + seconds); }
    };

    {
        new Random(7).nextBytes(apk);
    }

    private static String sha256(byte[] data) throws Exception {
        return MobileRelease.hex(MessageDigest.getInstance("SHA-256").digest(data));
    }

    /** A manifest for the APK signed with the release key, with the hash and block map given. */
    private String manifest(String hash, String blocks) throws Exception {
        // The file name carries the first 12 hex digits of the hash, so a different hash also
        // changes the signed name.
        String file = "Iris-Android-5-" + hash.substring(0, 12) + ".apk";
        // The signed text joins the fields in this order, and the trailing empty element makes it
        // end with a newline. The JSON repeats the same values so the client can rebuild this text
        // exactly.
        String signed = String.join("\n", "iris-chat/android-v2", "ru.valrotra.mobile", "0.2.3", "5", file,
            Integer.toString(apk.length), hash, blocks, "");
        return new JSONObject().put("Version", "0.2.3").put("VersionCode", 5).put("Size", apk.length)
            .put("SHA256", hash).put("File", file).put("Blocks", blocks)
            .put("Signature", ReleaseTool.sign("mobile_release_key", signed)).toString();
    }

    /** Fetches through a feed that answers the manifest and then the given responses in turn. */
    private String fetch(String manifest, MockResponse... answers) throws Exception {
        // A new empty file serves as the old APK, so no blocks can be reused locally.
        return fetch(folder.newFile(), manifest, answers);
    }

    private String fetch(File old, String manifest, MockResponse... answers) throws Exception {
        MockWebServer feed = new MockWebServer();
        feed.enqueue(new MockResponse().setBody(manifest));
        for (MockResponse answer : answers) feed.enqueue(answer);
        // The client reaches the feed only at this fixed loopback port, which is why the server is
        // shut down in finally before the next call can start one.
        feed.start(InetAddress.getByName("127.0.0.1"), ReleaseFeed.PORT);
        try {
            // assertArrayEquals throws AssertionError, not Exception, so wrong content fails the
            // test instead of being turned into a message.
            File result = MobileRelease.check(context).fetch(old, folder.newFolder(), progress);
            assertArrayEquals(apk, Files.readAllBytes(result.toPath()));
            // The first request is the manifest read by check, so subtracting one counts only
            // download requests.
            return "fetched in " + (feed.getRequestCount() - 1);
        } catch (Exception refused) {
            return refused.getMessage() + " after " + (feed.getRequestCount() - 1);
        } finally {
            feed.shutdown();
        }
    }

    private MockResponse range(int from, byte[] body, String contentRange) {
        // Serves body from offset from to its end as a 206 with the given header. The header is
        // not derived from the body, so tests can make the two disagree.
        return new MockResponse().setResponseCode(206).setHeader("Content-Range", contentRange)
            .setBody(new Buffer().write(body, from, body.length - from));
    }

    @Test public void bothSignatureFormsPassAndAChangedFieldFails() throws Exception {
        File feedFolder = folder.newFolder();
        ReleaseFeed feed = ReleaseFeed.start(feedFolder);
        File source = folder.newFile();
        Files.write(source.toPath(), apk);
        try {
            // Publishes once per signature form. Each time, check must accept the manifest and
            // read version code 5.
            for (boolean s1 : new boolean[] {false, true}) {
                ReleaseTool.publish(source, "0.2.3", 5, feedFolder, s1);
                assertEquals(5, MobileRelease.check(context).code);
            }
            File manifest = new File(feedFolder, "Iris-Blocks-Android.txt");
            String text = new String(Files.readAllBytes(manifest.toPath()), StandardCharsets.UTF_8);
            // Changing only the quoted version leaves valid JSON, so the refusal below can come
            // only from the signature check.
            Files.write(manifest.toPath(), text.replace("\"0.2.3\"", "\"0.2.4\"").getBytes(StandardCharsets.UTF_8));
            MobileRelease.check(context);
            // fail throws AssertionError, which the SecurityException catch does not take, so an
            // accepted edit fails the test.
            fail("a changed version passed");
        } catch (SecurityException expected) {
            assertEquals("Подпись обновления недействительна.", expected.getMessage());
        } finally {
            feed.stop();
        }
    }

    @Test public void blockMapMustTileTheFile() throws Exception {
        String hash = sha256(apk), blocks = String.join(",", ReleaseTool.blocks(apk));
        // Dropping the last block entry leaves a map shorter than the file. The refusal comes with
        // zero download requests.
        assertEquals("Incomplete block map after 0", fetch(manifest(hash, blocks.substring(0, blocks.lastIndexOf(',')))));
        // A single block in length:hash form spanning all 20,000 bytes. It is refused as a bad
        // size, also before any range request.
        String whole = "20000:" + hash;
        assertEquals("Invalid block size after 0", fetch(manifest(hash, whole)));
    }

    @Test public void reuseAndResumeFetchOnlyWhatIsMissing() throws Exception {
        File dir = folder.newFolder(), old = UpdateTest.apk(dir, "0.2.2", 4), next = UpdateTest.apk(dir, "0.2.3", 5);
        byte[] data = Files.readAllBytes(next.toPath());
        File feedFolder = folder.newFolder(), target = folder.newFolder();
        MobileRelease release;
        ReleaseFeed feed = ReleaseFeed.start(feedFolder);
        try {
            ReleaseTool.publish(next, "0.2.3", 5, feedFolder, false);
            release = MobileRelease.check(context);
            // A leftover part file named by the release hash holds the first 40,000 bytes, which
            // fetch must resume from rather than download again.
            Files.write(new File(target, release.hash + ".part").toPath(), Arrays.copyOf(data, 40_000));
            File result = release.fetch(old, target, progress);
            assertArrayEquals(data, Files.readAllBytes(result.toPath()));
        } finally {
            feed.stop();
        }
        Set<String> local = new HashSet<>();
        // Entries are compared as whole length:hash strings, so a block counts as local only if
        // both its size and its hash match.
        for (String block : ReleaseTool.blocks(Files.readAllBytes(old.toPath()))) local.add(block);
        long missing = 0, position = 0;
        for (String block : ReleaseTool.blocks(data)) {
            int length = Integer.parseInt(block.substring(0, block.indexOf(':')));
            // A block is missing if it ends past the 40,000 resumed bytes and the old APK lacks
            // it. A block straddling that point counts whole: one starting at 36,000 with length
            // 8,000 adds all 8,000.
            if (position + length > 40_000 && !local.contains(block)) missing += length;
            position += length;
        }
        // The two APKs share their 96 KiB of assets, so most of the file must be reused, and the
        // feed must have served exactly the missing bytes.
        assertTrue(missing > 0 && missing < data.length / 4);
        assertEquals(missing, feed.served());
    }

    @Test public void rangeAnswersArePermanentOrRetried() throws Exception {
        String manifest = manifest(sha256(apk), String.join(",", ReleaseTool.blocks(apk)));
        String exact = "bytes 0-19999/20000";
        // A Content-Range ending one byte short is a permanent refusal: one request and no retry.
        assertEquals("Сервер отклонил запрос части обновления (HTTP 206). after 1",
            fetch(manifest, range(0, apk, "bytes 0-19998/20000")));
        byte[] longer = Arrays.copyOf(apk, apk.length + 1);
        // A body one byte longer than the exact range is likewise refused after one request.
        assertEquals("Сервер вернул лишние данные. after 1", fetch(manifest, range(0, longer, exact)));
        // A 503 is retried: the second request succeeds, and the single retry is logged as attempt
        // 1 after 1 second. The list spans all three fetches, so this also proves the two refusals
        // above added no retries.
        assertEquals("fetched in 2", fetch(manifest, new MockResponse().setResponseCode(503), range(0, apk, exact)));
        assertEquals(Arrays.asList("1:1"), retries);
    }

    @Test public void aMissingOldApkFetchesEveryBlock() throws Exception {
        // gone.apk is never created. The fetch must not fail on it and instead gets the whole file
        // in one range request.
        assertEquals("fetched in 1", fetch(new File(folder.getRoot(), "gone.apk"),
            manifest(sha256(apk), String.join(",", ReleaseTool.blocks(apk))), range(0, apk, "bytes 0-19999/20000")));
    }

    @Test public void aWrongWholeFileHashIsRefused() throws Exception {
        // The manifest is signed over this wrong hash, so it passes the signature check. The block
        // map is correct, so only the whole-file comparison after the one download can refuse it.
        String wrong = sha256(new byte[1]);
        assertEquals("Контрольная сумма APK не совпала. after 1",
            fetch(manifest(wrong, String.join(",", ReleaseTool.blocks(apk))), range(0, apk, "bytes 0-19999/20000")));
    }
}
