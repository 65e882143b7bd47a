/*
 * Stand-in for the official game clients' jars, which can't be had here. The stand-in server serves this jar at
 * each client's download path; it prints one line and exits 0.
 */
package stubs;

import java.nio.file.Path;

public final class ClientStandIn {
    public static void main(String[] arguments) throws Exception {
        System.out.println("Client stand-in ran from "
                + Path.of(ClientStandIn.class.getProtectionDomain().getCodeSource().getLocation().toURI())
                + " with Java " + System.getProperty("java.version"));
    }
}
