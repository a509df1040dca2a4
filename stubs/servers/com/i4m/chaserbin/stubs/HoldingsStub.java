/*
 * Small working replacement for the holdings and upload server (holdings.example and
 * upload.example in the code), one server for both roles. Users, passwords and holdings come from
 * stubs/holdings.json; each updata record it is sent is kept in uploads.
 */
package com.i4m.chaserbin.stubs;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class HoldingsStub extends StubServer {
    private static final String[] RECORD = {"theJSON", "theAttributes", "theLayer", "theField", "holding_id"};

    private final JsonObject users;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    /** Each stored updata record, by its form field names. */
    public final List<Map<String, String>> uploads = new CopyOnWriteArrayList<>();

    public HoldingsStub() throws IOException {
        users = JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs/holdings.json")),
                StandardCharsets.UTF_8)).getAsJsonObject();
        server.createContext("/oauth_token.php", this::token);
        server.createContext("/oauth_resource.php", this::resource);
        server.start();
    }

    private void token(HttpExchange exchange) throws IOException {
        if (!"client_credentials".equals(form(exchange).get("grant_type"))) {
            reply(exchange, "{\"error\":\"unsupported_grant_type\"}");
            return;
        }
        // Any request with grant_type client_credentials gets a new token; no client id or secret
        // is checked, which an OAuth token endpoint must do for this grant. Each token is kept for
        // the server's life and never expires.
        String token = UUID.randomUUID().toString();
        tokens.add(token);
        JsonObject answer = new JsonObject();
        answer.addProperty("access_token", token);
        reply(exchange, answer.toString());
    }

    private void resource(HttpExchange exchange) throws IOException {
        Map<String, String> form = form(exchange);
        JsonObject user = users.getAsJsonObject(form.getOrDefault("username", ""));
        String action = form.getOrDefault("action", "");
        if (!tokens.contains(form.get("access_token"))) {
            reply(exchange, "{\"error\":\"invalid_token\"}");
        } else if (user == null || !user.get("password").getAsString().equals(form.get("password"))) {
            // The slash is sent JSON-escaped, as the app looks for it.
            reply(exchange, "{\"error\":\"Invalid Username\\/Password\"}");
        } else if (action.equals("getholdings")) {
            reply(exchange, user.get("holdings").toString());
        } else if (action.equals("updata")) {
            Map<String, String> record = new HashMap<>();
            for (String key : RECORD) {
                record.put(key, form.get(key));
            }
            uploads.add(record);
            reply(exchange, "{\"status\":\"stored\"}");
        } else {
            reply(exchange, "{\"error\":\"unknown action\"}");
        }
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            String[] keyValue = pair.split("=", 2);
            if (keyValue.length == 2) {
                form.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8),
                        URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8));
            }
        }
        return form;
    }
}
