/*
 * Stand-in for pelnonia-agent.jar, the bot agent: outside code that can't be had here. Every game client gets it
 * as -javaagent through JAVA_TOOL_OPTIONS; this premain only prints one line of what the launcher gave it.
 */
package spawnbot.v03;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

public final class Agent {
    public static void premain(String arguments) {
        System.out.println("Agent stand-in: " + given());
    }

    /** The client's server key, the membership service and the profile settings; never the token itself. */
    static String given() {
        String settings = System.getenv("PELNONIA_PROFILE_SETTINGS");
        String content = "";
        try {
            if (settings != null && Files.isRegularFile(Path.of(settings))) {
                content = ", content: " + String.join("; ", Files.readAllLines(Path.of(settings)));
            }
        } catch (IOException e) {
            content = ", unreadable: " + e;
        }
        return "spawnbot.rsps=" + System.getProperty("spawnbot.rsps")
                + ", PELNONIA_MEMBERSHIP_URL=" + System.getenv("PELNONIA_MEMBERSHIP_URL")
                + ", PELNONIA_MEMBERSHIP_TOKEN " + (System.getenv("PELNONIA_MEMBERSHIP_TOKEN") == null ? "not set" : "set")
                + ", PELNONIA_PROFILE_SETTINGS=" + settings + content;
    }
}
