package org.pelnonia.mac;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.jar.JarFile;

final class ClientLauncher {
    static final class ClientSpec {
        final String key;
        final String displayName;
        final String tagline;
        final String jarFileName;
        final String downloadUrl;

        ClientSpec(String key, String displayName, String tagline, String jarFileName, String downloadUrl) {
            this.key = key;
            this.displayName = displayName;
            this.tagline = tagline;
            this.jarFileName = jarFileName;
            this.downloadUrl = downloadUrl;
        }
    }

    static final List<ClientSpec> CLIENTS = List.of(
            new ClientSpec("spk", "SpawnPK", "Raids, wilderness and training", "SpawnPK.jar",
                    "https://d2n1q79xme98rn.cloudfront.net/spk_live/SpawnPK.jar"),
            new ClientSpec("bs", "BattleScape", "Combat, tournaments and skilling", "BattleScape.jar",
                    "https://www.battle-scape.com/game/BattleScape.jar"),
            new ClientSpec("roat", "RoatPKZ", "CoX and Wilderness Auto Looter", "RoatPkzJar.jar",
                    "https://downloadcache.roatpkz.com/runelite/RoatPkzJar.jar"),
            new ClientSpec("rxps", "RXPS", "Barrows and repeat trips", "RX Launcher.jar",
                    "https://d2n1q79xme98rn.cloudfront.net/rx_live/RX%20Launcher.jar"),
            new ClientSpec("impact", "Impact", "Rock crabs training", "Impact.jar",
                    "https://www.impactmmo.net/dl.php?option=jar"),
            new ClientSpec("ragnar", "Ragnar", "Verzik · administrator preview", "RagnarLauncher.jar",
                    "https://releases.ragnarps.com/Client/client.jar"));

    static boolean isRunnableJar(Path candidate) {
        try (JarFile jar = new JarFile(candidate.toFile())) {
            return jar.getManifest() != null
                    && jar.getManifest().getMainAttributes().getValue("Main-Class") != null;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Downloads the official client jar into the clients folder unless a runnable copy is already there.
     *
     * <p>Ragnar is not downloaded here; for it this method only reports status and returns null.</p>
     */
    static Path downloadClient(Path installRoot, ClientSpec client,
                               Consumer<String> status) throws Exception {
        if (client.key.equals("ragnar")) {
            status.accept("Preparing the verified official Ragnar client and cache...");
            return null;
        }
        Path clientsDirectory = installRoot.resolve("clients");
        Files.createDirectories(clientsDirectory);
        Path targetJar = clientsDirectory.resolve(client.jarFileName);
        if (isRunnableJar(targetJar)) return targetJar;

        Path temporaryFile = Files.createTempFile(clientsDirectory, "download-", ".tmp");
        URI source = new URI(client.downloadUrl);
        try {
            for (int redirectCount = 0; redirectCount <= 5; redirectCount++) {
                if (!"https".equals(source.getScheme()) || source.getUserInfo() != null) {
                    throw new IOException("Client download requires HTTPS");
                }
                HttpURLConnection connection = (HttpURLConnection) source.toURL().openConnection();
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(10_000);
                connection.setReadTimeout(20_000);
                connection.setRequestProperty("User-Agent", "PelnoNia-Mac/" + Bootstrap.version);
                status.accept("Downloading the official " + client.displayName + " launcher...");
                try {
                    int responseCode = connection.getResponseCode();
                    if (responseCode >= 300 && responseCode < 400) {
                        String location = connection.getHeaderField("Location");
                        if (location == null) throw new IOException("Invalid client redirect");
                        source = source.resolve(location);
                        continue;
                    }
                    if (responseCode != 200) {
                        throw new IOException(client.displayName + " download returned " + responseCode);
                    }
                    long downloadedBytes = 0;
                    long startedAt = System.nanoTime();
                    try (InputStream input = connection.getInputStream();
                         OutputStream output = Files.newOutputStream(temporaryFile)) {
                        byte[] buffer = new byte[65_536];
                        int read;
                        while ((read = input.read(buffer)) != -1) {
                            downloadedBytes += read;
                            if (downloadedBytes > 256L * 1_048_576
                                    || System.nanoTime() - startedAt > 180L * 1_000_000_000L) {
                                throw new IOException("Client download exceeded its limits");
                            }
                            output.write(buffer, 0, read);
                        }
                    }
                    if (!isRunnableJar(temporaryFile)) {
                        throw new IOException("The official download did not contain a Java launcher");
                    }
                    Files.move(temporaryFile, targetJar, StandardCopyOption.REPLACE_EXISTING);
                    return targetJar;
                } finally {
                    connection.disconnect();
                }
            }
            throw new IOException("Too many client download redirects");
        } finally {
            Files.deleteIfExists(temporaryFile);
        }
    }

    static ProcessBuilder buildLaunchProcess(Path installRoot, Path agentDirectory, Path runtimeDirectory,
                                             ClientSpec client, Path clientJar, Path logFile) throws IOException {
        if (!CLIENTS.contains(client) || !Files.isRegularFile(agentDirectory.resolve("pelnonia-agent.jar"))
                || (!client.key.equals("ragnar") && !isRunnableJar(clientJar))) {
            throw new IOException("Client launch files are incomplete");
        }
        Path java = runtimeDirectory.resolve("bin/java");
        if (!Files.isExecutable(java)) throw new IOException("Bundled Java runtime is unavailable");
        ProcessBuilder process = client.key.equals("ragnar")
                ? new ProcessBuilder(java.toString(),
                        "--add-opens=java.base/java.lang=ALL-UNNAMED",
                        "--add-opens=java.desktop/com.apple.eawt=ALL-UNNAMED",
                        "-cp", agentDirectory.resolve("pelnonia-agent.jar").toString(),
                        "spawnbot.v03.RagnarBootstrap")
                : new ProcessBuilder(java.toString(), "-jar", clientJar.toString());
        process.directory(installRoot.toFile());
        process.redirectErrorStream(true);
        process.redirectOutput(ProcessBuilder.Redirect.appendTo(logFile.toFile()));
        Map<String, String> environment = process.environment();
        environment.put("PELNONIA_INSTALL_ROOT", installRoot.toString());
        environment.put("PELNONIA_PROFILE_SETTINGS",
                installRoot.resolve("profile-settings").resolve(client.key + ".properties").toString());
        environment.put("PATH", runtimeDirectory.resolve("bin") + ":"
                + environment.getOrDefault("PATH", "/usr/bin:/bin"));
        environment.put("JAVA_TOOL_OPTIONS",
                "-Dspawnbot.rsps=" + client.key + " \"-javaagent:" + agentDirectory.resolve("pelnonia-agent.jar") + "\"");
        return process;
    }
}
