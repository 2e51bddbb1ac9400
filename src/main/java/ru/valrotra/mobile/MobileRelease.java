/*
 * Fetches a signed Android release manifest, verifies it, and builds the new APK from blocks,
 * copying blocks whose hashes already appear in the installed APK and downloading the rest with
 * HTTP range requests. check() downloads the manifest and the bundled keys, and the constructor
 * rejects anything malformed or wrongly signed. fetch() then indexes the old APK and resumes a
 * ".part" file under a class-wide lock. It retries transient network errors with backoff and
 * publishes the file by atomic rename only after its whole SHA-256 matches. Callers follow
 * progress and retries through the Progress callback.
 */
package ru.valrotra.mobile;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.CacheControl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Check the manifest signature and update the APK with a resumable block stream.
 */
final class MobileRelease {
    /**
     * The "iris.feed" system property can override this base URL. It must end with "/" because the
     * manifest and APK names are appended to it directly.
     */
    private static final String FEED = System.getProperty("iris.feed", "http://203.0.113.10:8080/iris-chat/");
    /**
     * Redirects are turned off, so a 3xx reply fails the manifest check as unsuccessful and fails
     * a range download as neither 200 nor 206.
     */
    private static final OkHttpClient HTTP = new OkHttpClient.Builder().followRedirects(false).followSslRedirects(false)
            .connectTimeout(5, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS).build();
    /**
     * Serializes fetch across all instances, so two downloads never write the cache directory at
     * once.
     */
    private static final Object CACHE_LOCK = new Object();
    /**
     * Upper bound for the manifest's declared size and for an old APK to be indexed; a larger old
     * APK is simply not reused.
     */
    static final int MAX_APK = 64 * 1024 * 1024;
    /**
     * The largest block in bytes, used by both the manifest map and the local chunker; 12288 fits
     * the five-digit length the block pattern accepts.
     */
    static final int BLOCK_MAX = 12 * 1024;
    private static final char[] DIGITS = "0123456789abcdef".toCharArray();
    private static final int MAX_MANIFEST = 2 * 1024 * 1024;

    /**
     * done and reused are byte counts, and total is size minus reused, so done reaches total once
     * every downloaded block is written. retry receives the 1-based attempt number and the wait in
     * seconds.
     */
    interface Progress { void update(long done, long total, long reused); default void retry(int attempt, int seconds) {} }
    private static final class Block { final long start; final int length; final String hash;
        Block(long start, int length, String hash) { this.start = start; this.length = length; this.hash = hash; }
    }

    /**
     * An IOException subtype that fetch rethrows at once instead of waiting and retrying.
     */
    private static final class PermanentError extends IOException {
        PermanentError(String message) { super(message); }
    }

    /**
     * file is the APK name fetched relative to FEED; hash is its lowercase hex SHA-256 and also
     * names the cached result.
     */
    final String version, file, hash;
    final int code;
    final long size;
    /**
     * The blocks are contiguous and in file order: each start equals the previous start plus its
     * length, and the last block ends at size.
     */
    final List<Block> blocks = new ArrayList<>();

    private MobileRelease(JSONObject manifest, JSONObject mobileKey, JSONObject serverKey) throws Exception {
        version = manifest.getString("Version"); code = manifest.getInt("VersionCode");
        size = manifest.getLong("Size"); hash = manifest.getString("SHA256"); file = manifest.getString("File");
        String encodedBlocks = manifest.getString("Blocks");
        // Requires the version to be three numbers without leading zeros, and the file name to
        // follow from code and the first 12 hash digits; for example, code 7 gives
        // "Iris-Android-7-" plus those digits plus ".apk".
        if (!version.matches("(0|[1-9][0-9]*)\\.(0|[1-9][0-9]*)\\.(0|[1-9][0-9]*)") || code < 1
                || size <= 0 || size > MAX_APK || !hash.matches("[a-f0-9]{64}")
                || !file.equals("Iris-Android-" + code + "-" + hash.substring(0, 12) + ".apk")) {
            throw new IOException("Invalid Android release");
        }
        // The trailing empty element makes the signed text end with a newline. Every field,
        // including the raw block string, is covered, so changing any of them breaks verification.
        String signed = String.join("\n", "iris-chat/android-v2", "ru.valrotra.mobile", version,
                Integer.toString(code), file, Long.toString(size), hash, encodedBlocks, "");
        String signature = manifest.getString("Signature");
        // An "S1." signature carries its own release key. parts[1] is a 3072-bit modulus, parts[2]
        // is the server authority's signature over it, and parts[3] is that key's signature over
        // the manifest text. Any other value is checked against the bundled mobile key.
        if (signature.startsWith("S1.")) {
            String[] parts = signature.split("\\.", -1);
            if (parts.length != 4 || !parts[1].matches("[a-f0-9]{768}")) {
                throw new SecurityException("Неверное описание ключа сервера.");
            }
            PublicKey authority = rsa(serverKey.getString("n"), serverKey.getString("e"));
            verify(authority,
                    "iris-chat/release-key-v1\n" + parts[1] + "\n", parts[2]);
            verify(rsa(parts[1], "010001"), signed, parts[3]);
        } else {
            verify(rsa(mobileKey.getString("n"), mobileKey.getString("e")), signed, signature);
        }
        long position = 0;
        // Splitting with -1 keeps empty entries, so an empty map or a stray comma fails the
        // pattern instead of being skipped. For example, "3:…,5:…" gives starts 0 and 3 and needs
        // size 8.
        for (String encoded : encodedBlocks.split(",", -1)) {
            if (!encoded.matches("[1-9][0-9]{0,4}:[a-f0-9]{64}")) throw new IOException("Invalid block");
            String[] part = encoded.split(":"); int length = Integer.parseInt(part[0]);
            if (length > BLOCK_MAX || position + length > size) throw new IOException("Invalid block size");
            blocks.add(new Block(position, length, part[1])); position += length;
        }
        if (position != size) throw new IOException("Incomplete block map");
    }

    private static PublicKey rsa(String modulus, String exponent) throws Exception {
        return KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(
                new BigInteger(modulus, 16), new BigInteger(exponent, 16)));
    }
    private static void verify(PublicKey key, String message, String signatureText) throws Exception {
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(key); verifier.update(message.getBytes(StandardCharsets.UTF_8));
        if (!verifier.verify(Base64.getDecoder().decode(signatureText))) {
            throw new SecurityException("Подпись обновления недействительна.");
        }
    }

    /**
     * FORCE_NETWORK bypasses the HTTP cache. Any failure in fetching, parsing or verifying is
     * thrown to the caller.
     */
    static MobileRelease check(Context context) throws Exception {
        Request request = new Request.Builder().url(FEED + "Iris-Blocks-Android.txt")
            .cacheControl(CacheControl.FORCE_NETWORK).build();
        try (Response response = HTTP.newCall(request).execute();
             InputStream key = context.getResources().openRawResource(R.raw.mobile_release_key);
             InputStream authority = context.getResources().openRawResource(R.raw.server_authority)) {
            if (!response.isSuccessful() || response.body() == null)
                throw new IOException("HTTP " + response.code());
            return new MobileRelease(new JSONObject(text(response.body().byteStream(), MAX_MANIFEST)),
                    new JSONObject(text(key, 8192)), new JSONObject(text(authority, 8192)));
        }
    }

    /**
     * Throws as soon as the byte count would pass limit, so an oversized body is never buffered in
     * full.
     */
    private static String text(InputStream source, int limit) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] data = new byte[8192];
        for (int read; (read = source.read(data)) != -1; ) {
            if (output.size() + read > limit) throw new IOException("Data too large");
            output.write(data, 0, read);
        }
        return output.toString("UTF-8");
    }

    /**
     * Produces two lowercase characters per byte, high nibble first; for example, 0xA3 becomes
     * "a3".
     */
    static String hex(byte[] digest) {
        char[] result = new char[digest.length * 2];
        for (int index = 0; index < digest.length; index++) {
            result[index * 2] = DIGITS[(digest[index] & 255) >>> 4];
            result[index * 2 + 1] = DIGITS[digest[index] & 15];
        }
        return new String(result);
    }

    private static String sha256(File file) throws Exception {
        var digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) {
            byte[] data = new byte[32768];
            for (int read; (read = input.read(data)) != -1; ) digest.update(data, 0, read);
        }
        return hex(digest.digest());
    }

    /**
     * Cuts the old APK into content-defined chunks and maps each chunk's hex SHA-256 to its
     * offset; a manifest block is reused only when some chunk has the same hash. When two chunks
     * share a hash, the later offset wins. A missing or oversized file gives an empty map.
     */
    private static Map<String, Long> index(File file) throws Exception {
        Map<String, Long> result = new HashMap<>();
        if (!file.isFile() || file.length() > MAX_APK) return result;
        var blockDigest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) {
            byte[] data = new byte[32768], block = new byte[BLOCK_MAX];
            long blockStart = 0; int length = 0, rolling = 0;
            for (int read; (read = input.read(data)) != -1; ) for (int index = 0; index < read; index++) {
                int value = data[index] & 255;
                block[length++] = data[index];
                // Because & binds looser than +, the whole sum is masked to 16 bits, and the left
                // shift pushes older bytes out of that mask.
                rolling = (rolling << 1) + (value * 197 + 17) * (value + 163) + 9127 & 65535;
                // A cut is made once the chunk is at least 2048 bytes and the low 12 bits are
                // zero, or once it reaches BLOCK_MAX. digest() resets the MessageDigest, so one
                // instance serves every chunk.
                if ((length >= 2048 && (rolling & 4095) == 0) || length == BLOCK_MAX) {
                    blockDigest.update(block, 0, length);
                    result.put(hex(blockDigest.digest()), blockStart);
                    blockStart += length; length = 0; rolling = 0;
                }
            }
            if (length != 0) {
                blockDigest.update(block, 0, length);
                result.put(hex(blockDigest.digest()), blockStart);
            }
        }
        return result;
    }

    File fetch(File oldApk, File target, Progress progress) throws Exception {
        synchronized (CACHE_LOCK) {
        if (!target.isDirectory() && !target.mkdirs() && !target.isDirectory())
                throw new IOException("Нет доступа к папке обновлений.");
        // A finished earlier download is reused only if it still matches both size and hash.
        File result = new File(target, hash + ".apk"); if (result.length() == size && hash.equals(sha256(result))) return result;
        File temporary = new File(target, hash + ".part");
        Map<String, Long> available = index(oldApk);
        long reused = 0; for (Block block : blocks) if (available.containsKey(block.hash)) reused += block.length;
        try (RandomAccessFile output = new RandomAccessFile(temporary, "rw");
             // With nothing to reuse the old APK is never read, and it may not exist.
             RandomAccessFile source = available.isEmpty() ? null : new RandomAccessFile(oldApk, "r")) {
            // Allows up to five tries: attempts 0 to 3 wait 1, 2, 4 and 8 seconds, and attempt 4's
            // failure is thrown. The PermanentError catch must come first because it is also an
            // IOException. Each resume rechecks the .part file, so a retry keeps the blocks
            // already verified.
            for (int attempt = 0; ; attempt++) {
                try { resume(source, output, available, reused, progress); break; }
                catch (PermanentError exception) { throw exception; }
                catch (IOException exception) {
                    // An interrupt arrives as an InterruptedIOException with the flag still set,
                    // so the loop ends without another wait.
                    if (Thread.currentThread().isInterrupted() || attempt >= 4) throw exception;
                    int delay = 1 << attempt; progress.retry(attempt + 1, delay);
                    Thread.sleep(delay * 1000L);
                }
            }
            output.getFD().sync();
        }
        // Blocks copied from the old APK were hashed when indexed but not after copying; this
        // whole-file check covers them.
        if (temporary.length() != size || !hash.equals(sha256(temporary))) throw new SecurityException("Контрольная сумма APK не совпала.");
        Files.move(temporary.toPath(), result.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        return result;
        }
    }

    /**
     * The parameter named file is the output .part file and shadows the APK-name field, hence
     * this.file below. oldApk is null only when available is empty.
     */
    private void resume(RandomAccessFile oldApk, RandomAccessFile file, Map<String, Long> available,
            long reused, Progress progress) throws Exception {
        byte[] buffer = new byte[BLOCK_MAX];
        var blockDigest = MessageDigest.getInstance("SHA-256"); long total = size - reused;
        // Keeps the longest prefix of whole blocks that already match their hashes; a torn or
        // corrupt block and everything after it are dropped.
        file.seek(0); long done = 0; int first = 0;
        while (first < blocks.size()) {
            Block block = blocks.get(first);
            if (file.length() < block.start + block.length) break;
            file.readFully(buffer, 0, block.length);
            blockDigest.update(buffer, 0, block.length);
            if (!block.hash.equals(hex(blockDigest.digest()))) break;
            // Counts only bytes that are not taken from the old APK, matching total = size -
            // reused.
            if (!available.containsKey(block.hash)) done += block.length;
            first++;
        }
        // For example, if blocks 0 and 1 verify and block 2 starts at 9000, the file is cut to
        // 9000 bytes and writing resumes there.
        long end = first == blocks.size() ? size : blocks.get(first).start;
        file.setLength(end); file.seek(end);
        progress.update(done, total, reused);
        for (int block = first; block < blocks.size(); block++) {
            if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
            Block part = blocks.get(block); Long localStart = available.get(part.hash);
            if (localStart != null) {
                oldApk.seek(localStart); oldApk.readFully(buffer, 0, part.length);
                file.write(buffer, 0, part.length); continue;
            }
            // Joins this block with the following run of non-local blocks into one request that
            // ends before the next local block or at end of file. For example, if blocks 4 to 6
            // are missing and block 7 is local at 30000, the request covers part.start to 29999.
            int remoteBlock = block + 1;
            while (remoteBlock < blocks.size() && !available.containsKey(blocks.get(remoteBlock).hash)) remoteBlock++;
            long stop = remoteBlock == blocks.size() ? size : blocks.get(remoteBlock).start;
            Request range = new Request.Builder().url(FEED + this.file).header("Accept-Encoding", "identity")
                    .header("Range", "bytes=" + part.start + "-" + (stop - 1)).build();
            try (Response response = HTTP.newCall(range).execute()) {
                // Rate-limit, timeout and server errors become a plain IOException, which fetch
                // retries.
                if (response.code() == 429 || response.code() == 408 || response.code() >= 500) throw new IOException("Сервер временно недоступен.");
                // A 200 means the server ignored Range and sent the whole file. A 206 must echo
                // the exact range and total size, or the reply is refused without retry.
                boolean complete = response.code() == 200;
                if (!complete && (response.code() != 206 ||
                        !("bytes " + part.start + "-" + (stop - 1) + "/" + size).equals(response.header("Content-Range"))))
                    throw new PermanentError("Сервер отклонил запрос части обновления (HTTP " + response.code() + ").");
                if (response.body() == null) throw new IOException("Сервер прервал передачу APK.");
                var body = new DataInputStream(response.body().byteStream());
                // For a 200 body every block from 0 is read and hash-checked, but only blocks from
                // the current one onward are written, because earlier ones are already in the
                // file.
                int firstRemote = complete ? 0 : block, lastRemote = complete ? blocks.size() : remoteBlock;
                for (int requested = firstRemote; requested < lastRemote; requested++) {
                    if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
                    Block current = blocks.get(requested); body.readFully(buffer, 0, current.length);
                    blockDigest.update(buffer, 0, current.length);
                    if (!current.hash.equals(hex(blockDigest.digest()))) throw new PermanentError("Повреждён фрагмент APK. Проверьте файлы раздачи.");
                    if (requested >= block) {
                        file.write(buffer, 0, current.length);
                        if (!available.containsKey(current.hash)) done += current.length;
                        progress.update(done, total, reused);
                    }
                }
                if (body.read() != -1)
                    throw new PermanentError("Сервер вернул лишние данные.");
                // Moves the outer loop past the blocks just written; after a 200 reply this ends
                // the loop.
                block = lastRemote - 1;
            }
        }
    }
}
