// Stand-in for VK's API server (https://api.vk.com/method/...) and for the packages list at
// https://packages.example/api/packages/list: an HTTPS server on 127.0.0.1:443, reached through
// the JVM's hosts file and trust store (pom.xml, surefire's argLine). It answers the API methods
// the app calls from stubs/vk/data.json, keeps their changes in memory for the run, and serves the
// audio files and photos that the data names from stubs/vk/files.
package vkstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class VkServer {

    private static final Path DIR = Paths.get("stubs/vk");

    private final HttpsServer server;
    private final JSONObject data;
    private final Map<String, String> tokens = new HashMap<>();

    private VkServer() throws Exception {
        data = new JSONObject(new String(Files.readAllBytes(DIR.resolve("data.json")), StandardCharsets.UTF_8));
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("target/vk/server.p12")) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
    }

    public static VkServer start() throws Exception {
        VkServer vk = new VkServer();
        vk.server.start();
        return vk;
    }

    public void stop() {
        server.stop(0);
    }

    /** The data with every change made through the API so far. */
    public JSONObject state() {
        return data;
    }

    /** Issues a token for a user of the data, as VK's sign-in does. */
    public synchronized String signIn(int userId) throws JSONException {
        if (!data.getJSONObject("users").has(String.valueOf(userId))) {
            throw new IllegalArgumentException("no such user " + userId);
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, String.valueOf(userId));
        return token;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.startsWith("/files/")) {
                Path file = DIR.resolve("files").resolve(Paths.get(path.substring(7)).getFileName());
                if (Files.isRegularFile(file)) {
                    send(exchange, 200, Files.readAllBytes(file), path.endsWith(".png") ? "image/png" : "audio/mpeg");
                } else {
                    send(exchange, 404, new byte[0], "text/plain");
                }
            } else if (path.equals("/api/packages/list")) {
                send(exchange, 200, new JSONObject().put("packages", data.getJSONArray("packages")));
            } else if (path.startsWith("/method/")) {
                Map<String, String> params = params(exchange.getRequestURI().getRawQuery());
                params.putAll(params(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
                send(exchange, 200, method(path.substring(8), params));
            } else {
                send(exchange, 404, new byte[0], "text/plain");
            }
        } catch (JSONException | RuntimeException e) {
            e.printStackTrace();
            send(exchange, 500, new byte[0], "text/plain");
        }
    }

    private synchronized JSONObject method(String name, Map<String, String> params) throws JSONException {
        // Any issued token opens every method with no scope check, unlike VK, which refuses
        // methods outside the token's granted scopes.
        String userId = tokens.get(params.get("access_token"));
        if (userId == null) return error(5, "User authorization failed: invalid access_token.", name);
        JSONObject user = data.getJSONObject("users").getJSONObject(userId);
        // Without count nothing is cut off here, while VK's methods apply a default page size;
        // offset is never read, so every list starts at its first item.
        int count = params.containsKey("count") ? Integer.parseInt(params.get("count")) : Integer.MAX_VALUE;
        switch (name) {
            case "audio.getPopular":
                return response(audios(data.getJSONArray("popular"), count));
            case "audio.getRecommendations":
                return response(items(audios(user.getJSONArray("recommended"), count)));
            case "audio.get":
                return response(items(audios(user.getJSONArray("audios"), count)));
            case "audio.search": {
                String q = params.getOrDefault("q", "").toLowerCase(Locale.ROOT);
                JSONArray found = new JSONArray();
                JSONArray all = data.getJSONArray("audios");
                for (int i = 0; i < all.length() && found.length() < count; i++) {
                    JSONObject audio = all.getJSONObject(i);
                    String text = (audio.getString("artist") + " " + audio.getString("title")).toLowerCase(Locale.ROOT);
                    if (text.contains(q)) found.put(audio);
                }
                return response(items(found));
            }
            case "audio.add": {
                String key = params.get("owner_id") + "_" + params.get("audio_id");
                if (audio(key) == null) return error(15, "Access denied", name);
                JSONArray mine = user.getJSONArray("audios");
                if (indexOf(mine, key) < 0) mine.put(key);
                return response(Integer.parseInt(params.get("audio_id")));
            }
            case "audio.delete": {
                int i = indexOf(user.getJSONArray("audios"), params.get("owner_id") + "_" + params.get("audio_id"));
                if (i < 0) return error(15, "Access denied", name);
                user.getJSONArray("audios").remove(i);
                return response(1);
            }
            // The answer holds only count and items, without the profiles, groups and next_from
            // that VK's newsfeed.get adds.
            case "newsfeed.get": {
                JSONArray items = new JSONArray();
                JSONArray feed = data.getJSONArray("newsfeed");
                for (int i = 0; i < feed.length() && items.length() < count; i++) {
                    JSONObject post = new JSONObject(feed.getJSONObject(i).toString());
                    if (post.has("audio")) {
                        JSONArray refs = post.getJSONArray("audio");
                        JSONArray list = new JSONArray();
                        for (int j = 0; j < refs.length(); j++) {
                            list.put(refs.get(j) instanceof String ? audio(refs.getString(j)) : refs.get(j));
                        }
                        post.put("audio", new JSONObject().put("count", list.length()).put("items", list));
                    }
                    items.put(post);
                }
                return response(items(items));
            }
            case "account.getProfileInfo":
                return response(new JSONObject().put("first_name", user.getString("first_name"))
                        .put("last_name", user.getString("last_name")));
            case "photos.get": {
                String owner = params.getOrDefault("owner_id", userId);
                JSONObject ownerData = data.getJSONObject("users").optJSONObject(owner);
                if (ownerData == null) return error(100, "One of the parameters specified was missing or invalid: owner_id", name);
                // album_id is ignored, so all of the owner's photos come back, where VK's
                // photos.get lists only the album it names.
                JSONArray photos = ownerData.getJSONArray("photos");
                JSONArray list = new JSONArray();
                for (int i = 0; i < photos.length() && list.length() < count; i++) {
                    int at = "1".equals(params.get("rev")) ? photos.length() - 1 - i : i;
                    list.put(new JSONObject(photos.getJSONObject(at).toString()).put("owner_id", Integer.parseInt(owner)));
                }
                return response(items(list));
            }
            // owner_id is ignored, so every post lands on the signed-in user's wall, where VK
            // posts to the wall that owner_id names.
            case "wall.post": {
                JSONArray wall = user.getJSONArray("wall");
                int postId = wall.length() + 1;
                wall.put(new JSONObject().put("id", postId).put("message", params.getOrDefault("message", ""))
                        .put("attachments", params.getOrDefault("attachments", "")));
                return response(new JSONObject().put("post_id", postId));
            }
            case "groups.isMember": {
                JSONArray members = data.getJSONObject("groups").optJSONArray(params.get("group_id"));
                if (members == null) return error(125, "Invalid group id", name);
                String member = params.getOrDefault("user_id", userId);
                return response(indexOf(members, Integer.parseInt(member)) < 0 ? 0 : 1);
            }
            case "groups.join": {
                JSONArray members = data.getJSONObject("groups").optJSONArray(params.get("group_id"));
                if (members == null) return error(125, "Invalid group id", name);
                if (indexOf(members, Integer.parseInt(userId)) < 0) members.put(Integer.parseInt(userId));
                return response(1);
            }
            default:
                return error(3, "Unknown method passed", name);
        }
    }

    private JSONObject audio(String key) throws JSONException {
        JSONArray all = data.getJSONArray("audios");
        for (int i = 0; i < all.length(); i++) {
            JSONObject audio = all.getJSONObject(i);
            if (key.equals(audio.getInt("owner_id") + "_" + audio.getInt("id"))) return audio;
        }
        return null;
    }

    private JSONArray audios(JSONArray keys, int count) throws JSONException {
        JSONArray list = new JSONArray();
        for (int i = 0; i < keys.length() && list.length() < count; i++) {
            list.put(audio(keys.getString(i)));
        }
        return list;
    }

    private static int indexOf(JSONArray array, Object value) throws JSONException {
        for (int i = 0; i < array.length(); i++) {
            if (array.get(i).equals(value)) return i;
        }
        return -1;
    }

    private static JSONObject items(JSONArray items) throws JSONException {
        return new JSONObject().put("count", items.length()).put("items", items);
    }

    private static JSONObject response(Object value) throws JSONException {
        return new JSONObject().put("response", value);
    }

    private static JSONObject error(int code, String message, String method) throws JSONException {
        JSONArray params = new JSONArray().put(new JSONObject().put("key", "method").put("value", method));
        return new JSONObject().put("error", new JSONObject().put("error_code", code)
                .put("error_msg", message).put("request_params", params));
    }

    private static Map<String, String> params(String form) {
        Map<String, String> params = new HashMap<>();
        if (form == null || form.isEmpty()) return params;
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }

    private static void send(HttpExchange exchange, int status, JSONObject body) throws IOException {
        send(exchange, status, body.toString().getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
    }

    private static void send(HttpExchange exchange, int status, byte[] body, String type) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
