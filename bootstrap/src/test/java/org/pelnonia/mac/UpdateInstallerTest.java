/*
 * Exercises UpdateInstaller's release path with an RSA pair made for the test run. signedRelease
 * builds the signed envelope that readRelease checks against the public key. zip builds archives
 * whose entry names and contents are known, and installVersion, selectNewestInstalled and
 * verifyArchive are then run on those archives and envelopes. Everything is written below the
 * JUnit temporary folder, which is fresh for each test.
 */
package org.pelnonia.mac;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Base64;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UpdateInstallerTest {
    /**
     * Made once when the class loads and shared by every test; signing never needs the private key
     * anywhere but here.
     */
    static final KeyPair publisher = newKeyPair();

    @TempDir
    Path temp;

    @Test
    void readsASignedReleaseAndRefusesOneWhoseSignatureDoesNotMatch() throws Exception {
        Path archive = zip("release.zip", "launcher.jar", "pelnonia-agent.jar");
        UpdateInstaller.ReleaseInfo release = UpdateInstaller.readRelease(
                signedRelease("1.0.1", archive, publisher.getPrivate()), publisher.getPublic());
        assertEquals("1.0.1", release.version);
        // The size comes from the signed payload, which signedRelease filled from Files.size, so
        // the two must match exactly.
        assertEquals(Files.size(archive), release.size);
        // Same payload, signed with a fresh unrelated key, so the refusal can come only from the
        // signature check against the publisher's public key.
        String forged = signedRelease("1.0.1", archive, newKeyPair().getPrivate());
        assertEquals("Update signature is invalid", assertThrows(IOException.class,
                () -> UpdateInstaller.readRelease(forged, publisher.getPublic())).getMessage());
    }

    @Test
    void selectsTheNewestInstalledVersionAndSkipsOneWhoseFilesChanged() throws Exception {
        Path root = temp.resolve("root");
        // Each version is installed under root/versions/<version>, as the expected paths below
        // show.
        for (String version : new String[]{"1.0.1", "1.0.2"}) {
            Path archive = zip(version + ".zip", "launcher.jar", "pelnonia-agent.jar");
            UpdateInstaller.installVersion(root, archive, UpdateInstaller.readRelease(
                    signedRelease(version, archive, publisher.getPrivate()), publisher.getPublic()));
        }
        Path bundled = temp.resolve("bundled");
        // The bundled folder is never created here, so the choice must come from the two installed
        // versions; the status callback discards its messages.
        assertEquals(root.resolve("versions/1.0.2"),
                UpdateInstaller.selectNewestInstalled(root, bundled, publisher.getPublic(), ignore -> {}));
        // Changing one installed file must make 1.0.2 fail its check, so selection falls back to
        // 1.0.1 instead of throwing.
        Files.writeString(root.resolve("versions/1.0.2/launcher.jar"), "changed");
        assertEquals(root.resolve("versions/1.0.1"),
                UpdateInstaller.selectNewestInstalled(root, bundled, publisher.getPublic(), ignore -> {}));
    }

    @Test
    void verifyArchiveRefusesAnUnexpectedEntry() throws Exception {
        // readRelease sees only the envelope and the key, so it accepts this release; the extra
        // entry is caught only when verifyArchive reads the archive itself.
        Path archive = zip("extra.zip", "launcher.jar", "pelnonia-agent.jar", "extra.txt");
        UpdateInstaller.ReleaseInfo release = UpdateInstaller.readRelease(
                signedRelease("1.0.1", archive, publisher.getPrivate()), publisher.getPublic());
        assertEquals("Unexpected update entry: extra.txt", assertThrows(IOException.class,
                () -> UpdateInstaller.verifyArchive(archive, release, null)).getMessage());
    }

    /** The envelope that the update server publishes as latest.json. */
    static String signedRelease(String version, Path archive, PrivateKey key) throws Exception {
        // Map.of gives no fixed key order, which does not matter: the signature covers these exact
        // bytes, and they travel base64-encoded inside the envelope rather than being rebuilt.
        byte[] payload = JsonCodec.stringify(Map.of("platform", "macos", "version", version,
                "url", "https://updates.example/releases/macos/" + archive.getFileName(),
                "sha256", UpdateInstaller.fileSha256(archive), "size", Files.size(archive),
                "membershipEndpoint", "https://updates.example/api/membership")).getBytes(StandardCharsets.UTF_8);
        // Uses the same algorithm as ReleaseTool, so envelopes from either source are read the
        // same way.
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(key);
        signature.update(payload);
        return JsonCodec.stringify(Map.of("payload", Base64.getEncoder().encodeToString(payload),
                "signature", Base64.getEncoder().encodeToString(signature.sign())));
    }

    /** A zip whose entries hold their own name and the zip's name. */
    Path zip(String name, String... entries) throws IOException {
        // Contents differ per archive, e.g. "launcher.jar of 1.0.1.zip" against "launcher.jar of
        // 1.0.2.zip", so two versions never hash alike.
        Path archive = temp.resolve(name);
        try (ZipOutputStream output = new ZipOutputStream(Files.newOutputStream(archive))) {
            for (String entry : entries) {
                // putNextEntry closes the previous entry itself, so no closeEntry call is needed
                // between entries.
                output.putNextEntry(new ZipEntry(entry));
                output.write((entry + " of " + name).getBytes(StandardCharsets.UTF_8));
            }
        }
        return archive;
    }

    /**
     * Wraps the checked exceptions so the method can initialize the static field.
     */
    static KeyPair newKeyPair() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            return generator.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
