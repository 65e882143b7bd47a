/*
 * Release tool of the update server's stand-in: the real update server and the publisher's signing key can't be
 * had here. It writes a signed release into the stand-in server's folder: releases/macos/PelnoNia-<version>.zip
 * with launcher.jar and pelnonia-agent.jar, and latest.json, signed with stubs/update-signing-key.txt, whose
 * public half the build ships as /update-modulus.txt.
 *
 * Usage: java -cp pelnonia-stubs.jar stubs.ReleaseTool <version> <launcher.jar> <pelnonia-agent.jar>
 *        <served folder> <signing key>
 */
package stubs;

import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class ReleaseTool {
    public static void main(String[] arguments) throws Exception {
        Path zip = release(arguments[0], Path.of(arguments[1]), Path.of(arguments[2]), Path.of(arguments[3]),
                Path.of(arguments[4]));
        System.out.println("Wrote " + zip + " and its latest.json");
    }

    public static Path release(String version, Path launcherJar, Path agentJar, Path served, Path signingKey)
            throws Exception {
        Path folder = Files.createDirectories(served.resolve("releases/macos"));
        String name = "PelnoNia-" + version + ".zip";
        Path zip = folder.resolve(name);
        try (ZipOutputStream output = new ZipOutputStream(Files.newOutputStream(zip))) {
            for (Map.Entry<String, Path> entry : Map.of("launcher.jar", launcherJar, "pelnonia-agent.jar", agentJar)
                    .entrySet()) {
                output.putNextEntry(new ZipEntry(entry.getKey()));
                Files.copy(entry.getValue(), output);
                output.closeEntry();
            }
        }
        byte[] archive = Files.readAllBytes(zip);
        JsonObject payload = new JsonObject();
        payload.addProperty("platform", "macos");
        payload.addProperty("version", version);
        payload.addProperty("url", "https://updates.example/releases/macos/" + name);
        payload.addProperty("sha256", HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(archive)));
        payload.addProperty("size", archive.length);
        payload.addProperty("membershipEndpoint", "https://updates.example/api/membership");
        byte[] signed = payload.toString().getBytes(StandardCharsets.UTF_8);
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(
                Base64.getDecoder().decode(Files.readString(signingKey).trim()))));
        signature.update(signed);
        JsonObject envelope = new JsonObject();
        envelope.addProperty("payload", Base64.getEncoder().encodeToString(signed));
        envelope.addProperty("signature", Base64.getEncoder().encodeToString(signature.sign()));
        Files.writeString(folder.resolve("latest.json"), envelope.toString());
        return zip;
    }
}
