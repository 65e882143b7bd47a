/*
 * Stand-in for the launcher's outside servers, which can't be had here: the account service
 * (https://accounts.example/api/index.php), the update server (https://updates.example/releases/macos/) and the
 * official client downloads. One HTTPS server on 127.0.0.1:443 answers for all those hosts: stubs/hosts points
 * them here and stubs/standin.p12 holds its certificate. The account service is a plain sign-in stand-in with
 * users from a data file (stubs/users.csv); every other request is served as a file, by its path, from one folder.
 *
 * Usage: java -jar pelnonia-stubs.jar <served folder> <users file> <key store>
 */
package stubs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandInServer {
    static final char[] KEY_STORE_PASSWORD = "standin".toCharArray();

    record User(String password, boolean admin, String planLabel, String instanceLimit, long activeInstances,
                long creditUnits) {
    }

    private final Path served;
    private final Map<String, User> users = new HashMap<>();
    /** Token to username, for everyone signed in now. */
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();

    public static void main(String[] arguments) throws Exception {
        start(Path.of(arguments[0]), Path.of(arguments[1]), Path.of(arguments[2]));
        System.out.println("Stand-in server on https://127.0.0.1:443 serving " + arguments[0]);
    }

    public static HttpsServer start(Path served, Path usersFile, Path keyStore) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream input = Files.newInputStream(keyStore)) {
            store.load(input, KEY_STORE_PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, KEY_STORE_PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        StandInServer standIn = new StandInServer(served.toAbsolutePath().normalize(), usersFile);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", standIn::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    StandInServer(Path served, Path usersFile) throws IOException {
        this.served = served;
        for (String line : Files.readAllLines(usersFile)) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] field = line.split(",", -1);
            users.put(field[0], new User(field[1], Boolean.parseBoolean(field[2]), field[3], field[4],
                    Long.parseLong(field[5]), Long.parseLong(field[6])));
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/api/index.php")) {
                answerAccount(exchange);
                return;
            }
            Path file = served.resolve(path.substring(1)).normalize();
            if (!exchange.getRequestMethod().equals("GET") || !file.startsWith(served) || !Files.isRegularFile(file)) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            exchange.sendResponseHeaders(200, Files.size(file));
            try (OutputStream output = exchange.getResponseBody()) {
                Files.copy(file, output);
            }
        } finally {
            exchange.close();
        }
    }

    private void answerAccount(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getQuery();
        String route = query != null && query.startsWith("r=") ? query.substring(2) : "";
        JsonObject body;
        try {
            body = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
                    .getAsJsonObject();
        } catch (RuntimeException e) {
            send(exchange, 400, error("The request is not a JSON object."));
            return;
        }
        switch (route) {
            case "login" -> {
                String username = text(body, "username");
                String password = text(body, "password");
                User user = users.get(username);
                if (username.isEmpty() || password.isEmpty()) {
                    send(exchange, 400, error("Enter your username and password."));
                } else if (user == null || !MessageDigest.isEqual(user.password.getBytes(StandardCharsets.UTF_8),
                        password.getBytes(StandardCharsets.UTF_8))) {
                    // Not 401: in streaming mode HttpURLConnection drops a 401's body, and with it the message.
                    send(exchange, 403, error("Wrong username or password."));
                } else {
                    byte[] bytes = new byte[32];
                    random.nextBytes(bytes);
                    String token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
                    sessions.put(token, username);
                    JsonObject session = session(username);
                    session.addProperty("token", token);
                    send(exchange, 200, session);
                }
            }
            case "session" -> {
                String authorization = exchange.getRequestHeaders().getFirst("Authorization");
                String username = authorization != null && authorization.startsWith("Bearer ")
                        ? sessions.get(authorization.substring(7)) : null;
                if (username == null) send(exchange, 401, error("Your session has ended. Sign in again."));
                else send(exchange, 200, session(username));
            }
            case "stats/active" -> {
                JsonObject activity = new JsonObject();
                activity.addProperty("activePlayers", new HashSet<>(sessions.values()).size());
                send(exchange, 200, activity);
            }
            default -> send(exchange, 404, error("Unknown route: " + route));
        }
    }

    private JsonObject session(String username) {
        User user = users.get(username);
        JsonObject plan = new JsonObject();
        plan.addProperty("label", user.planLabel);
        if (!user.instanceLimit.isEmpty()) plan.addProperty("instanceLimit", Long.parseLong(user.instanceLimit));
        plan.addProperty("activeInstances", user.activeInstances);
        JsonObject credits = new JsonObject();
        credits.addProperty("totalUnits", user.creditUnits);
        JsonObject session = new JsonObject();
        session.addProperty("username", username);
        session.addProperty("admin", user.admin);
        session.add("plan", plan);
        session.add("credits", credits);
        return session;
    }

    private static String text(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value != null && value.isJsonPrimitive() ? value.getAsString().trim() : "";
    }

    private static JsonObject error(String message) {
        JsonObject error = new JsonObject();
        error.addProperty("error", message);
        return error;
    }

    private static void send(HttpExchange exchange, int status, JsonObject answer) throws IOException {
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(bytes);
        }
    }
}
