package org.pelnonia.mac;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

final class AccountService {
    static final String API_URL = "https://accounts.example/api/index.php";
    private String sessionToken = "";
    volatile Map<String, Object> session = Collections.emptyMap();

    Map<String, Object> request(String route, Map<String, ?> payload, boolean authenticated) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(API_URL + "?r=" +
                URLEncoder.encode(route, StandardCharsets.UTF_8)).openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod("POST");
        connection.setConnectTimeout(10_000);
        connection.setReadTimeout(10_000);
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("User-Agent", "PelnoNia-Mac/" + Bootstrap.version);
        if (authenticated && !sessionToken.isEmpty()) connection.setRequestProperty("Authorization", "Bearer " + sessionToken);
        byte[] body = JsonCodec.stringify(payload).getBytes(StandardCharsets.UTF_8);
        connection.setFixedLengthStreamingMode(body.length);
        try {
            try (OutputStream output = connection.getOutputStream()) {
                output.write(body);
            }
            int statusCode = connection.getResponseCode();
            try (InputStream input = statusCode == 200 ? connection.getInputStream() : connection.getErrorStream()) {
                if (input == null) throw new IOException("Account service returned " + statusCode);
                // Read one byte past the limit to detect oversized responses.
                byte[] response = input.readNBytes(262_145);
                if (response.length > 262_144) throw new IOException("Account response is too large");
                Map<String, Object> decoded = JsonCodec.asObject(JsonCodec.parse(new String(response, StandardCharsets.UTF_8)));
                if (statusCode != 200) throw new IOException(JsonCodec.getString(decoded, "error").isEmpty()
                        ? "Account service returned " + statusCode : JsonCodec.getString(decoded, "error"));
                return decoded;
            }
        } finally {
            connection.disconnect();
        }
    }

    void login(String username, char[] password) throws Exception {
        try {
            Map<String, Object> response = request("login", Map.of("username", username.trim(),
                    "password", new String(password)), false);
            String token = JsonCodec.getString(response, "token");
            if (token.isEmpty()) throw new IOException("The account service did not return a session");
            sessionToken = token;
            session = response;
        } finally {
            Arrays.fill(password, '\0');
        }
    }

    void refreshSession() throws Exception { session = request("session", Collections.emptyMap(), true); }
    String username() { return JsonCodec.getString(session, "username"); }
    boolean isAdmin() { return Boolean.TRUE.equals(session.get("admin")); }
    Map<String, Object> plan() {
        Object plan = session.get("plan");
        return plan instanceof Map<?, ?> ? JsonCodec.asObject(plan) : Collections.emptyMap();
    }
    String planLabel() {
        String label = JsonCodec.getString(plan(), "label");
        return label.isEmpty() ? (isAdmin() ? "Administrator" : "Free") : label;
    }
    String instanceSummary() {
        Map<String, Object> plan = plan();
        Object limit = plan.get("instanceLimit");
        return JsonCodec.getLong(plan, "activeInstances") + " / " + (limit == null ? "unlimited" : limit) + " active bots";
    }
    String creditBalance() {
        Object credits = session.get("credits");
        Object units = credits instanceof Map<?, ?> ? JsonCodec.asObject(credits).get("totalUnits") : null;
        // One credit is 360000000 units; shown with at most two decimals, rounded down.
        return units instanceof Number value
                ? new BigDecimal(value.toString()).divide(new BigDecimal("360000000"), 2, RoundingMode.DOWN)
                        .stripTrailingZeros().toPlainString() : "0";
    }

    void authorizeLaunch(ProcessBuilder process) {
        if (sessionToken.isEmpty()) throw new IllegalStateException("Sign in before launching a client");
        process.environment().put("PELNONIA_MEMBERSHIP_URL", API_URL);
        process.environment().put("PELNONIA_MEMBERSHIP_TOKEN", sessionToken);
    }
}
