/*
 * Starts the Mac app by picking the newest verified copy of the launcher files, optionally
 * installing a newer signed release, then loading launcher.jar in its own class loader and calling
 * its main method. Candidates are the bundled directory beside this code and versioned installs
 * under the user's Application Support folder. A --check argument instead runs a self-test: it
 * parses the update key, confirms the bundled files exist, and runs java -version from the current
 * runtime with a ten-second limit. Update work happens inside an exclusive file lock, and the
 * launcher starts only after that lock is released.
 */
package org.pelnonia.mac;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.PublicKey;
import java.util.concurrent.TimeUnit;

public final class Bootstrap {
    /**
     * Read once during class initialization. UpdateInstaller uses it as the baseline for version
     * comparisons and in its User-Agent, so a missing or malformed version.txt stops this class
     * from loading at all.
     */
    static final String version = readVersion();
    /**
     * Held in a static field so the loader that owns the launcher classes stays reachable after
     * main returns.
     */
    private static URLClassLoader launcherLoader;

    /**
     * Wraps failures in ExceptionInInitializerError because it runs from a static initializer,
     * which cannot throw checked exceptions. A value such as 1.2.3 passes isVersion; 1 or
     * 1.2.3.4.5 does not.
     */
    private static String readVersion() {
        try {
            String value = readResource("/version.txt");
            if (!UpdateInstaller.isVersion(value)) {
                throw new IOException("Invalid app version");
            }
            return value;
        } catch (IOException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /**
     * The leading slash makes names resolve from the classpath root. Trimming keeps a trailing
     * newline in the resource from breaking version matching or base64 key decoding.
     */
    static String readResource(String name) throws IOException {
        try (InputStream input = Bootstrap.class.getResourceAsStream(name)) {
            if (input == null) {
                throw new IOException("Missing bundle resource: " + name);
            }
            return new String(input.readAllBytes(), StandardCharsets.UTF_8).trim();
        }
    }

    public static void main(String[] args) throws Exception {
        // Self-test mode ends by printing a summary or by throwing at the first failed check. It
        // never creates the Application Support folder and never contacts the update server.
        if (args.length == 1 && args[0].equals("--check")) {
            UpdateInstaller.parsePublicKey(readResource("/update-modulus.txt"));
            Path bundled = Paths.get(Bootstrap.class.getProtectionDomain().getCodeSource().getLocation().toURI())
                    .getParent().resolve("bundled");
            for (String required : UpdateInstaller.REQUIRED_FILES) {
                if (!Files.isRegularFile(bundled.resolve(required))) {
                    throw new IOException("Incomplete Mac bundle: " + required);
                }
            }
            // Checks the runtime running this bootstrap, because the same java.home is what the
            // launcher later receives.
            Path java = Paths.get(System.getProperty("java.home"), "bin",
                    System.getProperty("os.name").startsWith("Windows") ? "java.exe" : "java");
            if (!Files.isExecutable(java)) {
                throw new IOException("Bundled runtime cannot start game clients: " + java);
            }
            Process process = new ProcessBuilder(java.toString(), "-version").redirectErrorStream(true).start();
            // A child still running after ten seconds is killed before the failure is reported, so
            // it does not outlive the check.
            if (!process.waitFor(10, TimeUnit.SECONDS)) {
                process.destroyForcibly();
                throw new IOException("Bundled child JVM did not exit");
            }
            if (process.exitValue() != 0) {
                throw new IOException("Bundled child JVM failed");
            }
            System.out.println("PelnoNia " + version + " / Java " + System.getProperty("java.version") + " / "
                    + System.getProperty("os.arch") + " / bundle and child JVM OK");
            return;
        }
        System.setProperty("apple.awt.application.name", "PelnoNia");
        System.setProperty("apple.laf.useScreenMenuBar", "true");
        Path bundled = Paths.get(Bootstrap.class.getProtectionDomain().getCodeSource().getLocation().toURI())
                .getParent().resolve("bundled");
        Path root = Paths.get(System.getProperty("user.home"), "Library", "Application Support", "PelnoNia");
        Files.createDirectories(root);
        PublicKey key = UpdateInstaller.parsePublicKey(readResource("/update-modulus.txt"));
        Path active;
        // tryLock returns null instead of waiting when another process holds update.lock. The lock
        // is released when this block ends, before the launcher is loaded.
        try (FileChannel lockChannel = FileChannel.open(
                root.resolve("update.lock"), StandardOpenOption.CREATE, StandardOpenOption.WRITE);
                FileLock lock = lockChannel.tryLock()) {
            // Selection runs even without the lock, so a second instance still starts from the
            // newest verified install.
            active = UpdateInstaller.selectNewestInstalled(root, bundled, key, ignore -> {});
            // Only the process holding the lock checks for and installs updates.
            if (lock != null) {
                try {
                    active = UpdateInstaller.checkForUpdate(root, active, key, ignore -> {});
                } catch (Exception updateFailure) {
                    System.err.println("Mac update unavailable; using verified installed files. "
                            + updateFailure.getClass().getSimpleName());
                }
            }
        }
        // This check is needed for the bundled fallback, whose files selectNewestInstalled returns
        // without hashing.
        for (String required : UpdateInstaller.REQUIRED_FILES) {
            if (!Files.isRegularFile(active.resolve(required))) {
                throw new IOException("Incomplete PelnoNia app. Reinstall the DMG.");
            }
        }
        // With the platform loader as parent, Launcher and its dependencies are loaded from
        // launcher.jar rather than from this bootstrap's own classpath, even though they share a
        // package name.
        launcherLoader = new URLClassLoader(new URL[]{active.resolve("launcher.jar").toUri().toURL()},
                ClassLoader.getPlatformClassLoader());
        Class<?> launcher = Class.forName("org.pelnonia.mac.Launcher", true, launcherLoader);
        // Launcher.main receives three arguments: the data root, the chosen install directory and
        // the current runtime home.
        launcher.getMethod("main", String[].class).invoke(null, (Object) new String[]{
                root.toString(), active.toString(), System.getProperty("java.home")
        });
    }
}
