/*
 * Shows the client's settings file in a monospaced text area inside a modal OK/Cancel dialog and
 * writes the edited text back only on OK. The file is read fresh on each call, so the dialog
 * starts from what is on disk, and any read or write failure is shown in an error dialog instead
 * of escaping to the caller.
 */
package org.pelnonia.mac;

import java.awt.Font;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Edits a client's profile settings, installRoot/profile-settings/<key>.properties, which ClientLauncher hands
 * the client as PELNONIA_PROFILE_SETTINGS.
 */
final class ClientSetup {
    static void show(JFrame frame, Path installRoot, ClientLauncher.ClientSpec client) {
        Path settings = installRoot.resolve("profile-settings").resolve(client.key + ".properties");
        JTextArea editor = new JTextArea(16, 52);
        editor.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 13));
        editor.setBackground(Launcher.panelColor);
        editor.setForeground(Launcher.textColor);
        editor.setCaretColor(Launcher.accentColor);
        try {
            // A missing file just leaves the editor empty; the first OK then creates it.
            if (Files.exists(settings)) editor.setText(Files.readString(settings));
            // Cancel or closing the dialog returns before any write, leaving the file as it was.
            if (JOptionPane.showConfirmDialog(frame, new JScrollPane(editor), client.displayName,
                    JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION) return;
            // The profile-settings folder may not exist before the first save; this does nothing
            // when it already does.
            Files.createDirectories(settings.getParent());
            Files.writeString(settings, editor.getText());
        } catch (Exception e) {
            JOptionPane.showMessageDialog(frame, Launcher.errorMessage(e), client.displayName, JOptionPane.ERROR_MESSAGE);
        }
    }
}
