/*
 * Stand-in for the quiz key and highscore server. A key is given out only to a request whose
 * "location" is the SHA-1 hex of the shared secret and its "date"; scores are saved only with such
 * a key and listed best first as JSONP.
 */
package de.sytalin.basicapp.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Keys handed out by /key are kept in a shared set and are the only values /highscore/save accepts
 * as sender. Saved forms stay in memory only as long as this object does, and /list filters them
 * by quiz, sorts them by points from highest down and wraps them in the caller's callback.
 */
public class QuizServer extends StandInServer {

    private static final String API = "/highscore";

    private final String secret;
    private final Set<String> keys = Collections.synchronizedSet(new HashSet<>());
    private final List<Map<String, String>> scores = Collections.synchronizedList(new ArrayList<>());

    public QuizServer(String secret) throws IOException {
        this.secret = secret;
    }

    /** the address the app asks for its key */
    public String keyUrl() {
        return "http://" + authority() + "/key";
    }

    @Override
    protected void handle(HttpExchange exchange, String path) throws IOException {
        Map<String, String> form = parameters(exchange);
        if (path.equals("/key")) {
            JsonObject answer = new JsonObject();
            boolean valid = form.get("date") != null && sha1(secret + form.get("date")).equals(form.get("location"));
            String key = valid ? UUID.randomUUID().toString() : "";
            if (valid) {
                keys.add(key);
            }
            answer.addProperty("error", !valid);
            answer.addProperty("url", valid ? "http://" + authority() + API : "");
            answer.addProperty("key", key);
            send(exchange, answer.toString());
        } else if (path.equals(API + "/save")) {
            boolean valid = keys.contains(form.get("sender"));
            if (valid) {
                scores.add(form);
            }
            send(exchange, "callback({\"error\":" + !valid + "})");
        } else if (path.equals(API + "/list")) {
            List<Map<String, String>> list = new ArrayList<>();
            synchronized (scores) {
                for (Map<String, String> score : scores) {
                    if (score.get("quiz").equals(form.get("quiz"))) {
                        list.add(score);
                    }
                }
            }
            list.sort((a, b) -> Integer.parseInt(b.get("points")) - Integer.parseInt(a.get("points")));
            JsonArray array = new JsonArray();
            for (Map<String, String> score : list) {
                JsonObject entry = new JsonObject();
                entry.addProperty("name", score.get("name"));
                entry.addProperty("points", Integer.parseInt(score.get("points")));
                array.add(entry);
            }
            send(exchange, form.get("callback") + "(" + array + ")");
        } else {
            send(exchange, 404, new byte[0]);
        }
    }

    private static String sha1(String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            return HexFormat.of().formatHex(digest.digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
