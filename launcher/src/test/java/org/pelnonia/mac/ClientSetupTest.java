/*
 * Drives the real Swing launcher window. The test opens the server list, clicks the first Setup
 * button, finds the settings dialog, types into it and presses OK, then polls the disk for the
 * saved file. find and await let it locate components by type and test and wait on work done by
 * the event thread, without one fixed sleep.
 */
package org.pelnonia.mac;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.function.Supplier;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Needs a display: .ci/run runs the tests under xvfb-run. */
class ClientSetupTest {
    @Test
    void setupSavesTheEnteredProfileSettings(@TempDir Path installRoot) throws Exception {
        // All three Launcher paths point at the one temporary folder.
        Launcher launcher = new Launcher(installRoot, installRoot, installRoot);
        SwingUtilities.invokeAndWait(launcher::showServerList);
        JButton setup = find(launcher.contentPanel, JButton.class, button -> button.getText().equals("Setup"));
        // invokeLater, not invokeAndWait: the click opens a modal dialog that blocks until it
        // closes, so waiting on it here would hang the test.
        SwingUtilities.invokeLater(setup::doClick);
        // Matches on the title, which ClientSetup sets to the client's display name.
        JDialog dialog = await(() -> Arrays.stream(Window.getWindows()).filter(window -> window instanceof JDialog
                && window.isShowing() && ((JDialog) window).getTitle().equals("SpawnPK")).map(JDialog.class::cast).findAny());
        // Both steps run on the event thread; pressing OK closes the dialog, and the held click
        // then goes on to write the file.
        SwingUtilities.invokeAndWait(() -> {
            find(dialog, JTextArea.class, area -> true).setText("world=2");
            find(dialog, JButton.class, button -> button.getText().equals("OK")).doClick();
        });
        Path settings = installRoot.resolve("profile-settings/spk.properties");
        // The file is written once the dialog has closed; a wrong or missing text times out.
        await(() -> Optional.of(settings).filter(Files::isRegularFile).map(ClientSetupTest::read).filter("world=2"::equals));
    }

    /**
     * Depth-first: returns the root itself when it matches, otherwise the first match among its
     * children in order, or null when nothing matches.
     */
    static <T extends Component> T find(Component root, Class<T> type, Predicate<T> test) {
        if (type.isInstance(root) && test.test(type.cast(root))) return type.cast(root);
        for (Component child : root instanceof Container ? ((Container) root).getComponents() : new Component[0]) {
            T found = find(child, type, test);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Tries up to 100 times, 50 ms apart, so about five seconds, before failing with
     * AssertionError.
     */
    static <T> T await(Supplier<Optional<T>> value) throws InterruptedException {
        for (int attempt = 0; attempt < 100; attempt++) {
            Optional<T> found = value.get();
            if (found.isPresent()) return found.get();
            Thread.sleep(50);
        }
        throw new AssertionError("Timed out waiting");
    }

    /**
     * Wraps the checked exception so the method can be used inside Optional.map.
     */
    static String read(Path file) {
        try {
            return Files.readString(file);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
