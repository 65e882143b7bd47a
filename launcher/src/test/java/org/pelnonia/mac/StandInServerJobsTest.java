/*
 * Runs the account, launch and update code against StandInServer. The server is started once for
 * the class on a temporary served folder, which the tests fill with downloadable files. Because
 * all tests share the static server and its folder, a file one test writes stays visible to the
 * next. The tests also rely on build output under target.
 */
package org.pelnonia.mac;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpsServer;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.PublicKey;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import stubs.ReleaseTool;
import stubs.StandInServer;

/** The jobs that reach the outside servers, against the stand-in server (the argLine points their hosts here). */
class StandInServerJobsTest {
    /**
     * Resolved from the module's working directory, so the stubs folder is a sibling of the
     * launcher module.
     */
    static final Path stubs = Path.of("../stubs").toAbsolutePath().normalize();
    static final Path bundled = Path.of("target/app/bundled").toAbsolutePath();
    static final Path clientStandIn = Path.of("target/client-standin.jar").toAbsolutePath();
    @TempDir
    static Path served;
    static HttpsServer server;

    @BeforeAll
    static void startServer() throws Exception {
        server = StandInServer.start(served, stubs.resolve("users.csv"), stubs.resolve("standin.p12"));
    }

    @AfterAll
    static void stopServer() {
        // Stops at once, with no delay, freeing the port for any later run.
        server.stop(0);
    }

    @Test
    void signInGivesTheAccountOrTheServiceMessage() throws Exception {
        AccountService account = new AccountService();
        // These credentials and the expected plan and balance come from the demo row of users.csv.
        account.login("demo", "demo-password".toCharArray());
        assertEquals("demo", account.username());
        assertEquals("Starter", account.planLabel());
        assertEquals("2.5", account.creditBalance());
        // The server's error text must reach the caller unchanged as the IOException message.
        assertEquals("Wrong username or password.", assertThrows(IOException.class,
                () -> new AccountService().login("demo", "wrong".toCharArray())).getMessage());
    }

    @Test
    void launchRunsTheDownloadedClientWithTheAgent(@TempDir Path installRoot) throws Exception {
        ClientLauncher.ClientSpec client = ClientLauncher.CLIENTS.get(0);
        // Maps the URL path into the served folder, e.g. "/a/b.jar" to served/a/b.jar;
        // substring(1) drops the leading slash so resolve stays relative to served.
        Path download = served.resolve(URI.create(client.downloadUrl).getPath().substring(1));
        Files.createDirectories(download.getParent());
        // Files.copy throws when the target exists; the served folder is fresh for each run of the
        // class.
        Files.copy(clientStandIn, download);
        AccountService account = new AccountService();
        account.login("demo", "demo-password".toCharArray());
        Path clientJar = ClientLauncher.downloadClient(installRoot, client, status -> {});
        Path log = installRoot.resolve("client.log");
        ProcessBuilder process = ClientLauncher.buildLaunchProcess(installRoot, bundled,
                Path.of(System.getProperty("java.home")), client, clientJar, log);
        // The assertion below expects this to give the process the membership token variable.
        account.authorizeLaunch(process);
        assertEquals(0, process.start().waitFor());
        String output = Files.readString(log);
        // The agent reports the client key, the membership URL and only whether the token is set,
        // never its value.
        assertTrue(output.contains("Agent stand-in: spawnbot.rsps=" + client.key
                + ", PELNONIA_MEMBERSHIP_URL=" + AccountService.API_URL + ", PELNONIA_MEMBERSHIP_TOKEN set"), output);
        assertTrue(output.contains("Client stand-in ran from " + clientJar), output);
    }

    @Test
    void checkForUpdateInstallsTheNewerReleaseThatTheToolMade(@TempDir Path root) throws Exception {
        // Makes a signed 1.0.1 release whose signing key's public half is read back from
        // /update-modulus.txt below.
        ReleaseTool.release("1.0.1", clientStandIn, bundled.resolve("pelnonia-agent.jar"), served,
                stubs.resolve("update-signing-key.txt"));
        PublicKey key = UpdateInstaller.parsePublicKey(Bootstrap.readResource("/update-modulus.txt"));
        // The first call downloads and installs the release; the second shows that selection then
        // finds it on disk without the server.
        assertEquals(root.resolve("versions/1.0.1"), UpdateInstaller.checkForUpdate(root, bundled, key, status -> {}));
        assertEquals(root.resolve("versions/1.0.1"), UpdateInstaller.selectNewestInstalled(root, bundled, key, status -> {}));
    }
}
