/*
 * Finds, verifies and installs signed Mac releases. checkForUpdate downloads the latest release
 * envelope, readRelease checks its RSA signature and fields, download fetches the archive within
 * size and time limits, and installVersion checks the zip's hash and entries before moving a
 * staged directory into versions/<version>. selectNewestInstalled later re-verifies each installed
 * directory against its saved manifest and the package.zip kept beside it. Every step checks
 * against REQUIRED_FILES, the exact set of files a version must contain.
 */
package org.pelnonia.mac;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.RSAPublicKeySpec;
import java.util.Base64;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

final class UpdateInstaller {
    static final String LATEST_URL = "https://updates.example/releases/macos/latest.json";
    /**
     * 64 MiB cap on a downloaded archive and on each extracted entry; extracted entries may total
     * twice this.
     */
    static final long MAX_UPDATE_SIZE = 64L * 1024L * 1024L;
    static final Set<String> REQUIRED_FILES = Set.of("launcher.jar", "pelnonia-agent.jar");

    /**
     * Builds the key from a base64 big-endian modulus with the fixed public exponent 65537. The
     * signum of 1 makes the bytes read as a positive number even when the top bit is set.
     */
    static PublicKey parsePublicKey(String modulusBase64) throws GeneralSecurityException {
        return KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(
                new BigInteger(1, Base64.getDecoder().decode(modulusBase64)), BigInteger.valueOf(65537L)));
    }

    static ReleaseInfo readRelease(String json, PublicKey key) throws Exception {
        return parseRelease(json, key, true);
    }

    /**
     * The envelope carries base64 payload and signature strings. The signature is verified over
     * the raw payload bytes before the payload is parsed, so no payload field is read unverified.
     * A missing field decodes to an empty array and fails verification.
     */
    static ReleaseInfo parseRelease(String json, PublicKey key, boolean requireMacos) throws Exception {
        Map<String, Object> envelope = JsonCodec.asObject(JsonCodec.parse(json));
        byte[] payload = Base64.getDecoder().decode(JsonCodec.getString(envelope, "payload"));
        byte[] signature = Base64.getDecoder().decode(JsonCodec.getString(envelope, "signature"));
        // Measured after base64 decoding, against 128 KiB.
        if (payload.length > 128 * 1024) {
            throw new IOException("Release metadata is too large");
        }
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(key);
        verifier.update(payload);
        if (!verifier.verify(signature)) {
            throw new IOException("Update signature is invalid");
        }
        Map<String, Object> payloadValue = JsonCodec.asObject(JsonCodec.parse(new String(payload, StandardCharsets.UTF_8)));
        // The whole envelope text, not just the payload, is kept as manifest so it can be
        // re-verified later from disk.
        ReleaseInfo release = new ReleaseInfo(payloadValue, json);
        // Absent fields read as the empty string or 0, so a missing version, size or hash fails
        // here. sha256 must be 64 lowercase hex characters, the form Hex.toHex produces.
        if ((requireMacos && !"macos".equals(JsonCodec.getString(payloadValue, "platform")))
                || !isVersion(release.version) || release.size < 1L || release.size > MAX_UPDATE_SIZE
                || !release.sha256.matches("[0-9a-f]{64}")) {
            throw new IOException("Invalid update metadata");
        }
        // When requireMacos is false, any platform and any path under /releases/ are accepted. The
        // membership endpoint must always sit under /api/.
        requireTrustedUrl(release.downloadUrl, requireMacos ? "/releases/macos/" : "/releases/");
        requireTrustedUrl(release.membershipEndpoint, "/api/");
        return release;
    }

    static boolean isVersion(String value) {
        return value.matches("[0-9]{1,4}(\\.[0-9]{1,4}){1,3}");
    }

    /**
     * Compares numerically group by group, treating missing groups as 0. So 1.10 is newer than
     * 1.9, and 1.2 equals 1.2.0.
     */
    static int compareVersions(String first, String second) {
        if (!isVersion(first) || !isVersion(second)) {
            throw new IllegalArgumentException("Invalid version");
        }
        String[] left = first.split("\\.");
        String[] right = second.split("\\.");
        for (int i = 0; i < Math.max(left.length, right.length); i++) {
            int result = Integer.compare(i < left.length ? Integer.parseInt(left[i]) : 0,
                    i < right.length ? Integer.parseInt(right[i]) : 0);
            if (result != 0) {
                return result;
            }
        }
        return 0;
    }

    /**
     * Accepts only https on the one expected host with the default port, no user info, query or
     * fragment, and a path starting with the prefix. The raw-path comparison rejects
     * percent-encoded paths. The normalize check rejects dot segments such as /releases/macos/../x
     * that could leave the prefix.
     */
    static URI requireTrustedUrl(String value, String pathPrefix) throws IOException {
        try {
            URI url = new URI(value);
            if (!"https".equals(url.getScheme())
                    || !"updates.example".equals(url.getHost())
                    || url.getPort() != -1
                    || url.getUserInfo() != null
                    || url.getFragment() != null
                    || url.getQuery() != null
                    || !url.getPath().startsWith(pathPrefix)
                    || !url.getRawPath().equals(url.getPath())
                    || !url.normalize().equals(url)) {
                throw new IOException("Untrusted update address");
            }
            return url;
        } catch (URISyntaxException exception) {
            throw new IOException("Invalid update address", exception);
        }
    }

    /**
     * Streams the file in 64 KiB blocks and returns lowercase hex, the form release hashes are
     * compared in.
     */
    static String fileSha256(Path path) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = Files.newInputStream(path)) {
            byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = input.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
        }
        return Hex.toHex(digest.digest());
    }

    static void download(String downloadUrl, Path destination, long maximumSize, long expectedSize,
                         Consumer<String> progress) throws Exception {
        // Revalidates the address under the looser /releases/ prefix, so every fetch stays on the
        // trusted host. Redirects are not followed, so a 3xx reply fails the HTTP_OK check.
        requireTrustedUrl(downloadUrl, "/releases/");
        HttpURLConnection connection = (HttpURLConnection) new URL(downloadUrl).openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(10_000);
        connection.setReadTimeout(15_000);
        connection.setRequestProperty("User-Agent", "PelnoNia-Mac/" + Bootstrap.version);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("Update server returned " + connection.getResponseCode());
            }
            // A declared length of -1 means unknown and passes. A known length must not exceed
            // maximumSize and, when expectedSize is positive, must equal it. The manifest fetch
            // passes -1 as expectedSize, so only the cap applies there.
            long declaredSize = connection.getContentLengthLong();
            if (declaredSize > maximumSize
                    || (expectedSize > 0L && declaredSize >= 0L && declaredSize != expectedSize)) {
                throw new IOException("Update size mismatch");
            }
            long total = 0L;
            long started = System.nanoTime();
            // CREATE_NEW refuses an existing file, so the destination must not exist beforehand.
            try (InputStream input = connection.getInputStream();
                 OutputStream output = Files.newOutputStream(destination, StandardOpenOption.CREATE_NEW)) {
                byte[] buffer = new byte[64 * 1024];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    total += read;
                    // Counts the bytes actually received, since the declared length can be absent.
                    // Also aborts once 120 seconds have passed since the response code was read.
                    if (total > maximumSize || System.nanoTime() - started > 120_000_000_000L) {
                        throw new IOException("Update exceeds download limits");
                    }
                    output.write(buffer, 0, read);
                }
            }
            // Catches a body that ended early, which the declared-length check cannot see.
            if (expectedSize > 0L && total != expectedSize) {
                throw new IOException("Incomplete update download");
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Checks the archive's size and SHA-256 before opening it as a zip, then streams each entry to
     * hash it. Each entry is written under extractDirectory, or discarded when that is null so
     * only hashes are produced. Entry names must be exactly the required names, each appearing
     * once, with no directories.
     */
    static Map<String, String> verifyArchive(Path archive, ReleaseInfo expected, Path extractDirectory)
            throws Exception {
        if (Files.size(archive) != expected.size || !fileSha256(archive).equals(expected.sha256)) {
            throw new IOException("Update checksum mismatch");
        }
        Map<String, String> extractedHashes = new HashMap<>();
        long totalEntrySize = 0L;
        try (ZipFile zip = new ZipFile(archive.toFile())) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                String name = entry.getName();
                if (!REQUIRED_FILES.contains(name) || extractedHashes.containsKey(name) || entry.isDirectory()) {
                    throw new IOException("Unexpected update entry: " + name);
                }
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                long entrySize = 0L;
                try (InputStream input = zip.getInputStream(entry);
                     OutputStream output = extractDirectory == null
                             ? OutputStream.nullOutputStream()
                             : Files.newOutputStream(extractDirectory.resolve(name), StandardOpenOption.CREATE_NEW)) {
                    byte[] buffer = new byte[64 * 1024];
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        entrySize += read;
                        totalEntrySize += read;
                        // Both limits count decompressed bytes, so a small archive that expands
                        // hugely stops at 64 MiB per entry or 128 MiB in total.
                        if (entrySize > MAX_UPDATE_SIZE || totalEntrySize > MAX_UPDATE_SIZE * 2L) {
                            throw new IOException("Expanded update is too large");
                        }
                        digest.update(buffer, 0, read);
                        output.write(buffer, 0, read);
                    }
                }
                extractedHashes.put(name, Hex.toHex(digest.digest()));
            }
        }
        // Extra and repeated names were rejected in the loop, so this catches an archive missing a
        // required file.
        if (!extractedHashes.keySet().equals(REQUIRED_FILES)) {
            throw new IOException("Update is missing launcher or bot files");
        }
        return extractedHashes;
    }

    /**
     * Extracts into a fresh stage- directory, so a failed install never leaves a partial
     * versions/<version>. An existing version is reused only when its files hash the same as the
     * new archive's; otherwise the install fails. The staged directory also receives package.zip
     * and manifest.json, which selectNewestInstalled needs. It is then moved into place atomically
     * where the file system supports it.
     */
    static Path installVersion(Path root, Path archive, ReleaseInfo release) throws Exception {
        Path versions = root.resolve("versions");
        Files.createDirectories(versions);
        Path staging = Files.createTempDirectory(versions, "stage-");
        Path destination = versions.resolve(release.version);
        try {
            Map<String, String> expected = verifyArchive(archive, release, staging);
            if (Files.exists(destination)) {
                for (String file : REQUIRED_FILES) {
                    if (!fileSha256(destination.resolve(file)).equals(expected.get(file))) {
                        throw new IOException("This version already contains different files; publish a new version");
                    }
                }
                return destination;
            }
            Files.copy(archive, staging.resolve("package.zip"));
            Files.writeString(staging.resolve("manifest.json"), release.manifest, StandardCharsets.UTF_8);
            try {
                Files.move(staging, destination, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException exception) {
                Files.move(staging, destination);
            }
            return destination;
        } finally {
            // Removes whatever remains of the staging directory; after a successful move it no
            // longer exists. Reverse order deletes files before their parent directories.
            if (Files.isDirectory(staging)) {
                try (Stream<Path> entries = Files.walk(staging)) {
                    for (Path entry : (Iterable<Path>) entries.sorted(Comparator.reverseOrder())::iterator) {
                        Files.deleteIfExists(entry);
                    }
                }
            }
        }
    }

    /**
     * Starts from the bundled files at the bootstrap's own version and switches only to strictly
     * newer, fully verified installs, so directory iteration order does not change the result. A
     * candidate failing any check is skipped and reported through progress.
     */
    static Path selectNewestInstalled(Path root, Path bundled, PublicKey key, Consumer<String> progress) throws Exception {
        Path selected = bundled;
        String selectedVersion = Bootstrap.version;
        Path directory = root.resolve("versions");
        if (!Files.isDirectory(directory)) {
            return selected;
        }
        try (DirectoryStream<Path> paths = Files.newDirectoryStream(directory)) {
            for (Path path : paths) {
                String version = path.getFileName().toString();
                // Symbolic links are skipped, so each candidate must be a real directory under
                // versions.
                if (!isVersion(version) || Files.isSymbolicLink(path) || compareVersions(version, selectedVersion) <= 0) {
                    continue;
                }
                try {
                    ReleaseInfo release = readRelease(Files.readString(path.resolve("manifest.json")), key);
                    // Ties the signed version to the directory name, so a valid manifest copied
                    // into another version's folder is rejected.
                    if (!release.version.equals(version)) {
                        throw new IOException("Version directory mismatch");
                    }
                    Map<String, String> hashes = verifyArchive(path.resolve("package.zip"), release, null);
                    for (String required : REQUIRED_FILES) {
                        // Compares the loose installed files with hashes freshly computed from the
                        // verified package.zip, so files changed after install fail this check.
                        if (Files.isSymbolicLink(path.resolve(required))
                                || !fileSha256(path.resolve(required)).equals(hashes.get(required))) {
                            throw new IOException("Installed file was modified");
                        }
                    }
                    selected = path;
                    selectedVersion = version;
                } catch (Exception ignored) {
                    progress.accept("Ignored an invalid cached update: " + version);
                }
            }
        }
        return selected;
    }

    /**
     * Takes the current version from the fallback directory's name when that is a version string.
     * The bundled directory is named bundled, so Bootstrap.version is used then. Returns fallback
     * unless the signed latest release is strictly newer; in that case it returns the new install
     * directory.
     */
    static Path checkForUpdate(Path root, Path fallback, PublicKey key, Consumer<String> progress) throws Exception {
        Files.createDirectories(root);
        // createTempFile reserves a unique name, which is then deleted so download can recreate it
        // with CREATE_NEW.
        Path manifest = Files.createTempFile(root, "manifest-", ".json");
        Path archive = root.resolve("download-" + UUID.randomUUID() + ".zip");
        try {
            Files.delete(manifest);
            progress.accept("Checking for Mac updates...");
            download(LATEST_URL, manifest, 256 * 1024L, -1L, progress);
            ReleaseInfo release = readRelease(Files.readString(manifest), key);
            String currentVersion = fallback.getFileName().toString();
            if (!isVersion(currentVersion)) {
                currentVersion = Bootstrap.version;
            }
            if (compareVersions(release.version, currentVersion) <= 0) {
                return fallback;
            }
            progress.accept("Downloading update " + release.version + "...");
            download(release.downloadUrl, archive, MAX_UPDATE_SIZE, release.size, progress);
            return installVersion(root, archive, release);
        } finally {
            // Both temporary files are removed on every path. A successful install has already
            // copied the archive into its version directory.
            Files.deleteIfExists(manifest);
            Files.deleteIfExists(archive);
        }
    }

    /**
     * Fields are copied from the signed payload through lenient getters. They can be relied on
     * only after parseRelease's checks have passed.
     */
    static final class ReleaseInfo {
        final String version;
        final String downloadUrl;
        final String sha256;
        final String membershipEndpoint;
        final String manifest;
        final long size;

        /**
         * sourceJson is the whole signed envelope, which installVersion writes out as
         * manifest.json.
         */
        ReleaseInfo(Map<String, Object> value, String sourceJson) {
            version = JsonCodec.getString(value, "version");
            downloadUrl = JsonCodec.getString(value, "url");
            sha256 = JsonCodec.getString(value, "sha256");
            membershipEndpoint = JsonCodec.getString(value, "membershipEndpoint");
            size = JsonCodec.getLong(value, "size");
            manifest = sourceJson;
        }
    }

    static final class Hex {
        static String toHex(byte[] bytes) {
            StringBuilder output = new StringBuilder(bytes.length * 2);
            for (byte value : bytes) {
                // Masking with 0xff makes negative bytes print as two lowercase hex digits; for
                // example, -1 becomes ff.
                output.append(String.format(Locale.ROOT, "%02x", value & 0xff));
            }
            return output.toString();
        }
    }
}
