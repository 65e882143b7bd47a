package org.pelnonia.mac;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.LayoutManager;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

public final class Launcher {
    static final Color backgroundColor = new Color(11, 20, 21);
    static final Color panelColor = new Color(20, 35, 34);
    static final Color textColor = new Color(230, 240, 234);
    static final Color mutedTextColor = new Color(158, 184, 175);
    static final Color accentColor = new Color(51, 223, 157);

    final Path installRoot;
    final Path agentDir;
    final Path runtimeDir;
    final AccountService account = new AccountService();
    final JFrame frame = new JFrame("PelnoNia - Version " + Bootstrap.version + " - Mac preview");
    final JLabel statusLabel = createLabel("Sign in to choose your server.", 12, mutedTextColor);
    final JLabel botsLabel = createLabel("Checking active bots...", 13, mutedTextColor);
    final JLabel accountLabel = createLabel("", 14, accentColor);
    final JPanel contentPanel = new JPanel(new BorderLayout(18, 18));
    final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "PelnoNia Mac account");
        thread.setDaemon(true);
        return thread;
    });
    final Set<Process> runningProcesses = ConcurrentHashMap.newKeySet();
    boolean loginInProgress;

    public static void main(String[] arguments) {
        if (arguments.length != 3) throw new IllegalArgumentException("Start PelnoNia from its app bundle");
        SwingUtilities.invokeLater(() -> {
            try {
                UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
                new Launcher(Paths.get(arguments[0]), Paths.get(arguments[1]), Paths.get(arguments[2])).buildWindow();
            } catch (Exception e) {
                JOptionPane.showMessageDialog(null, e.getMessage(), "PelnoNia", JOptionPane.ERROR_MESSAGE);
            }
        });
    }

    Launcher(Path installRoot, Path agentDir, Path runtimeDir) {
        this.installRoot = installRoot;
        this.agentDir = agentDir;
        this.runtimeDir = runtimeDir;
    }

    void buildWindow() throws Exception {
        Files.createDirectories(installRoot.resolve("logs"));
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        frame.setMinimumSize(new Dimension(820, 620));
        frame.setSize(1040, 750);
        frame.setLocationRelativeTo(null);
        JPanel root = createPanel(new BorderLayout(18, 18));
        root.setBorder(new EmptyBorder(22, 26, 20, 26));
        JPanel header = createPanel(new BorderLayout(20, 0));
        header.add(new JLabel(loadIcon("pelnonia", 170, 112)), BorderLayout.WEST);
        JPanel titleStack = createPanel(new GridLayout(3, 1, 0, 5));
        titleStack.add(createLabel("Your worlds. On Mac.", 25, textColor));
        titleStack.add(botsLabel);
        titleStack.add(accountLabel);
        header.add(titleStack, BorderLayout.CENTER);
        root.add(header, BorderLayout.NORTH);
        contentPanel.setOpaque(false);
        root.add(contentPanel, BorderLayout.CENTER);
        root.add(statusLabel, BorderLayout.SOUTH);
        frame.setContentPane(root);
        showLoginForm();
        frame.setVisible(true);
        refreshBotActivity();
        Timer refreshTimer = new Timer(30000, ignored -> {
            refreshBotActivity();
            if (!account.username().isEmpty()) {
                executor.submit(() -> {
                    try {
                        account.refreshSession();
                        SwingUtilities.invokeLater(this::refreshAccountLabel);
                    } catch (Exception e) {
                        showStatus("Account refresh unavailable. Existing client checks remain active.");
                    }
                });
            }
        });
        refreshTimer.start();
        frame.addWindowListener(new WindowAdapter() {
            @Override public void windowClosed(WindowEvent event) {
                refreshTimer.stop();
                executor.shutdown();
            }
        });
    }

    void showLoginForm() {
        JPanel root = createPanel(new GridBagLayout());
        JPanel form = createPanel(new GridLayout(0, 1, 0, 10));
        form.setBorder(new EmptyBorder(25, 28, 25, 28));
        form.setBackground(panelColor);
        JTextField usernameField = new JTextField(24);
        JPasswordField passwordField = new JPasswordField(24);
        form.add(createLabel("Sign in to PelnoNia", 22, textColor));
        form.add(createLabel("Username", 13, mutedTextColor));
        form.add(usernameField);
        form.add(createLabel("Password", 13, mutedTextColor));
        form.add(passwordField);
        JButton signInButton = createButton("Sign in");
        form.add(signInButton);
        JPanel linkRow = createPanel(new GridLayout(1, 2, 10, 0));
        linkRow.add(createLinkButton("Create account", "https://accounts.example/#register"));
        linkRow.add(createLinkButton("Discord", "https://discord.gg/example-invite"));
        form.add(linkRow);
        root.add(form);
        contentPanel.removeAll();
        contentPanel.add(root);

        signInButton.addActionListener(ignored -> {
            if (loginInProgress) return;
            loginInProgress = true;
            signInButton.setEnabled(false);
            char[] password = passwordField.getPassword();
            passwordField.setText("");
            String username = usernameField.getText();
            showStatus("Verifying your account...");
            executor.submit(() -> {
                String errorMessage = "";
                try {
                    account.login(username, password);
                } catch (Exception e) {
                    errorMessage = errorMessage(e);
                }
                final String finalError = errorMessage;
                SwingUtilities.invokeLater(() -> {
                    loginInProgress = false;
                    signInButton.setEnabled(true);
                    if (finalError.isEmpty()) showServerList();
                    else showStatus(finalError);
                });
            });
        });
        passwordField.addActionListener(event -> signInButton.doClick());
        frame.getRootPane().setDefaultButton(signInButton);
        contentPanel.revalidate();
        contentPanel.repaint();
    }

    void showServerList() {
        contentPanel.removeAll();
        refreshAccountLabel();
        JPanel grid = createPanel(new GridLayout(0, 3, 14, 14));
        for (ClientLauncher.ClientSpec client : ClientLauncher.CLIENTS) {
            JPanel card = createPanel(new BorderLayout(8, 12));
            card.setBackground(panelColor);
            card.setBorder(new EmptyBorder(18, 16, 18, 16));
            JPanel top = createPanel(new BorderLayout(8, 0));
            top.setOpaque(false);
            top.add(new JLabel(loadIcon(client.key, 50, 50)), BorderLayout.WEST);
            top.add(createLabel(client.displayName, 19, textColor), BorderLayout.CENTER);
            card.add(top, BorderLayout.NORTH);
            card.add(createLabel("<html>" + client.tagline + "</html>", 13, mutedTextColor));
            JPanel buttons = createPanel(new GridLayout(1, 2, 8, 0));
            buttons.setOpaque(false);
            JButton setupButton = createButton("Setup");
            JButton launchButton = createButton("Launch");
            setupButton.addActionListener(event -> ClientSetup.show(frame, installRoot, client));
            launchButton.addActionListener(event -> launchClient(client, launchButton));
            buttons.add(setupButton);
            buttons.add(launchButton);
            card.add(buttons, BorderLayout.SOUTH);
            grid.add(card);
        }
        contentPanel.add(grid, BorderLayout.CENTER);
        JPanel footer = createPanel(new GridLayout(2, 1, 0, 10));
        JPanel footerRow = createPanel(new GridLayout(1, 3, 10, 0));
        footerRow.add(createLinkButton(account.isAdmin() ? "Manage members" : "Account & membership",
                "https://accounts.example/#account"));
        JButton logsButton = createButton("Open logs");
        logsButton.addActionListener(event -> {
            try {
                Desktop.getDesktop().open(installRoot.resolve("logs").toFile());
            } catch (Exception e) {
                showStatus(errorMessage(e));
            }
        });
        footerRow.add(logsButton);
        footerRow.add(createLinkButton("Script store", "https://accounts.example/#scripts"));
        footer.add(footerRow);
        footer.add(createLabel("Mac preview · Games open in their own windows · Signed updates install automatically when the launcher opens",
                11, mutedTextColor));
        contentPanel.add(footer, BorderLayout.SOUTH);
        showStatus("Choose a server. Your scripts and access are checked by the account service.");
        frame.getRootPane().setDefaultButton(null);
        contentPanel.revalidate();
        contentPanel.repaint();
    }

    void launchClient(ClientLauncher.ClientSpec client, JButton launchButton) {
        if (!launchButton.isEnabled()) return;
        launchButton.setEnabled(false);
        executor.submit(() -> {
            try {
                account.refreshSession();
                Path clientJar = ClientLauncher.downloadClient(installRoot, client, this::showStatus);
                Path logFile = installRoot.resolve("logs").resolve(client.key + "-" + System.currentTimeMillis() + ".log");
                ProcessBuilder process = ClientLauncher.buildLaunchProcess(
                        installRoot, agentDir, runtimeDir, client, clientJar, logFile);
                account.authorizeLaunch(process);
                Process launchedProcess = process.start();
                runningProcesses.add(launchedProcess);
                launchedProcess.onExit().thenAccept(finished -> {
                    runningProcesses.remove(finished);
                    if (finished.exitValue() != 0) {
                        showStatus(client.displayName + " exited with code " + finished.exitValue()
                                + ". Open logs for details.");
                    }
                });
                showStatus(client.displayName + " started. Sign in to the game in its own window.");
                SwingUtilities.invokeLater(this::refreshAccountLabel);
            } catch (Exception e) {
                showStatus(client.displayName + ": " + errorMessage(e));
            } finally {
                SwingUtilities.invokeLater(() -> launchButton.setEnabled(true));
            }
        });
    }

    void refreshAccountLabel() {
        accountLabel.setText("◆ " + account.username() + " · " + account.planLabel() + " · "
                + account.creditBalance() + " credits · " + account.instanceSummary());
    }

    void refreshBotActivity() {
        executor.submit(() -> {
            try {
                Map<String, Object> activity = account.request("stats/active", Collections.emptyMap(), false);
                if (!(activity.get("activePlayers") instanceof Number)) {
                    throw new IOException("Missing activity count");
                }
                long activePlayers = JsonCodec.getLong(activity, "activePlayers");
                SwingUtilities.invokeLater(() -> botsLabel.setText("Bot together with " + activePlayers
                        + " " + (activePlayers == 1 ? "player." : "players.")));
            } catch (Exception e) {
                // Keep the previous value if one was already shown.
                SwingUtilities.invokeLater(() -> {
                    if (botsLabel.getText().equals("Checking active bots...")) {
                        botsLabel.setText("Live activity is temporarily unavailable.");
                    }
                });
            }
        });
    }

    void showStatus(String message) {
        SwingUtilities.invokeLater(() -> statusLabel.setText("<html>" + escapeHtml(message) + "</html>"));
    }

    static String errorMessage(Exception e) {
        return e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
    }

    static String escapeHtml(String value) {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    static JLabel createLabel(String text, int size, Color color) {
        JLabel label = new JLabel(text);
        label.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, size));
        label.setForeground(color);
        return label;
    }

    static JPanel createPanel(LayoutManager layout) {
        JPanel panel = new JPanel(layout);
        panel.setBackground(backgroundColor);
        return panel;
    }

    static JButton createButton(String text) {
        JButton button = new JButton(text);
        button.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 13));
        button.setBackground(new Color(34, 78, 58));
        button.setForeground(textColor);
        button.setFocusPainted(false);
        button.setPreferredSize(new Dimension(110, 38));
        return button;
    }

    static JButton createLinkButton(String text, String address) {
        JButton button = createButton(text);
        button.addActionListener(event -> {
            try {
                Desktop.getDesktop().browse(URI.create(address));
            } catch (Exception e) {
                JOptionPane.showMessageDialog(button, "Open " + address + " in your browser.");
            }
        });
        return button;
    }

    static Icon loadIcon(String name, int maxWidth, int maxHeight) {
        try (InputStream input = Launcher.class.getResourceAsStream("/images/" + name + ".png")) {
            if (input == null) return null;
            Image image = ImageIO.read(input);
            double scale = Math.min((double) maxWidth / image.getWidth(null), (double) maxHeight / image.getHeight(null));
            return new ImageIcon(image.getScaledInstance(
                    (int) (image.getWidth(null) * scale),
                    (int) (image.getHeight(null) * scale),
                    Image.SCALE_SMOOTH));
        } catch (IOException ignored) {
            return null;
        }
    }
}
