/*
 * Stand-in for the bot agent's Ragnar entry, which the launcher starts from pelnonia-agent.jar in place of a
 * downloaded client: outside code that can't be had here. It only prints one line of what it was given.
 */
package spawnbot.v03;

public final class RagnarBootstrap {
    public static void main(String[] arguments) {
        System.out.println("Ragnar stand-in: " + Agent.given());
    }
}
