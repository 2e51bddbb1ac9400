/*
 * Release tool for the feed stand-in, not the real one: copies an APK into the feed's folder as
 * Iris-Android-<code>-<first 12 hex of its SHA-256>.apk and writes Iris-Blocks-Android.txt, its
 * blocks cut the way the app's MobileRelease.index cuts them, signed with the private halves in
 * stubs/keys: plainly with the release key, or in the S1 form, where the server authority signs
 * a fresh 3072-bit release key that signs the release.
 * Run: ReleaseTool <apk> <version> <code> <folder> [s1]
 */
package ru.valrotra.stubs;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPrivateKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class ReleaseTool {
    private static final int BLOCK_MIN = 2048, BLOCK_MAX = 12 * 1024;

    public static void main(String[] args) throws Exception {
        File manifest = publish(new File(args[0]), args[1], Integer.parseInt(args[2]), new File(args[3]),
            args.length > 4 && "s1".equals(args[4]));
        System.out.println(new String(Files.readAllBytes(manifest.toPath()), StandardCharsets.UTF_8));
    }

    /** Publishes the APK into the folder and returns the manifest written beside it. */
    public static File publish(File apk, String version, int code, File folder, boolean s1)
            throws IOException, GeneralSecurityException, JSONException {
        byte[] data = Files.readAllBytes(apk.toPath());
        String hash = sha256(data, 0, data.length);
        String file = "Iris-Android-" + code + "-" + hash.substring(0, 12) + ".apk";
        Files.createDirectories(folder.toPath());
        Files.copy(apk.toPath(), new File(folder, file).toPath(), StandardCopyOption.REPLACE_EXISTING);
        String blocks = String.join(",", blocks(data));
        String signed = String.join("\n", "iris-chat/android-v2", "ru.valrotra.mobile", version,
            Integer.toString(code), file, Integer.toString(data.length), hash, blocks, "");
        String signature;
        if (s1) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(3072);
            java.security.KeyPair release = generator.generateKeyPair();
            String modulus = ((RSAPublicKey) release.getPublic()).getModulus().toString(16);
            signature = "S1." + modulus + "." + sign("server_authority", "iris-chat/release-key-v1\n" + modulus + "\n")
                + "." + sign(release.getPrivate(), signed);
        } else {
            signature = sign("mobile_release_key", signed);
        }
        JSONObject manifest = new JSONObject().put("Version", version).put("VersionCode", code)
            .put("Size", data.length).put("SHA256", hash).put("File", file).put("Blocks", blocks)
            .put("Signature", signature);
        File written = new File(folder, "Iris-Blocks-Android.txt");
        Files.write(written.toPath(), manifest.toString().getBytes(StandardCharsets.UTF_8));
        return written;
    }

    /** "length:sha256" for each content-defined block, cut at the same places as the app. */
    public static List<String> blocks(byte[] data) throws GeneralSecurityException {
        List<String> blocks = new ArrayList<>();
        int start = 0, hash = 0;
        for (int index = 0; index < data.length; index++) {
            int value = data[index] & 255, length = index + 1 - start;
            hash = (hash << 1) + (value * 197 + 17) * (value + 163) + 9127 & 65535;
            if ((length >= BLOCK_MIN && (hash & 4095) == 0) || length == BLOCK_MAX || index == data.length - 1) {
                blocks.add(length + ":" + sha256(data, start, length));
                start = index + 1;
                hash = 0;
            }
        }
        return blocks;
    }

    /** Signs the text with the private half of stubs/keys/<name>.json. */
    public static String sign(String name, String text) throws IOException, GeneralSecurityException, JSONException {
        JSONObject key = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/keys", name + ".json")),
            StandardCharsets.UTF_8));
        return sign(KeyFactory.getInstance("RSA").generatePrivate(new RSAPrivateKeySpec(
            new BigInteger(key.getString("n"), 16), new BigInteger(key.getString("d"), 16))), text);
    }

    private static String sign(PrivateKey key, String text) throws GeneralSecurityException {
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(key);
        signer.update(text.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(signer.sign());
    }

    private static String sha256(byte[] data, int from, int length) throws GeneralSecurityException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        digest.update(data, from, length);
        StringBuilder hex = new StringBuilder();
        for (byte b : digest.digest()) hex.append(String.format("%02x", b));
        return hex.toString();
    }
}
