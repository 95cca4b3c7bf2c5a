/*
 * Stand-in for the app's three servers (sign-in, inspections and picture upload), which cannot be
 * reached from here. A small HTTP server on this machine, started by the tests and the start
 * example; its users and inspections come from data.json beside it. Sign-in is a plain stand-in.
 */
package isynstub;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StubServer {
    public static final Path DATA_FILE = Path.of("stubs", "isynstub", "data.json");
    private static final List<String> STATUSES = Arrays.asList("CreatedOrStarted", "Done");
    private static final List<String> TYPES = Arrays.asList("MoveIn", "MoveOut", "Deficiency");
    private static final Map<String, String> TITLES = Map.of(
        "CreatedOrStarted", "Igangværende syn", "Done", "Afsluttede syn",
        "MoveIn", "Indflytning", "MoveOut", "Fraflytning", "Deficiency", "Fejl og mangel");

    /** A picture uploaded to an inspection. */
    public static class Picture {
        public final long imageId;
        public final long inspectionId;
        public final int roomId;
        public final String note;
        public final byte[] bytes;

        Picture(long imageId, long inspectionId, int roomId, String note, byte[] bytes) {
            this.imageId = imageId;
            this.inspectionId = inspectionId;
            this.roomId = roomId;
            this.note = note;
            this.bytes = bytes;
        }
    }

    private final Gson gson = new Gson();
    private final JsonArray users;
    private final JsonArray inspections;
    private final Map<String, JsonObject> tokens = new ConcurrentHashMap<>();
    public final List<Picture> pictures = new ArrayList<>();
    /** Path and query of every request, in the order received. */
    public final List<String> requests = java.util.Collections.synchronizedList(new ArrayList<>());
    private HttpServer server;

    public StubServer(Path dataFile) throws IOException {
        JsonObject data = JsonParser.parseString(Files.readString(dataFile)).getAsJsonObject();
        users = data.getAsJsonArray("users");
        inspections = data.getAsJsonArray("inspections");
    }

    /** Starts listening on 127.0.0.1 at the given port (0 takes a free one) and returns the address. */
    public String start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (RuntimeException ex) {
                send(exchange, 500, error(String.valueOf(ex.getMessage())));
            } finally {
                exchange.close();
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        requests.add(exchange.getRequestURI().toString());
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        byte[] body = exchange.getRequestBody().readAllBytes();
        if (path.equals("/V1/Auth/Login")) {
            login(exchange, JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject());
            return;
        }
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String token = auth != null && auth.startsWith("AuthToken ") ? auth.substring(10) : query.get("token");
        if (token == null || !tokens.containsKey(token)) {
            send(exchange, 401, error("Ugyldig eller udløbet adgangsnøgle"));
            return;
        }
        switch (path) {
            case "/V1/Inspections/GetInspections":
                send(exchange, 200, ok(listInspections(JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject())));
                break;
            case "/V1/Inspections/GetInspectionsBySearch":
                send(exchange, 200, ok(search(query.getOrDefault("searchString", ""))));
                break;
            case "/V1/Inspections/GetInspection": {
                JsonObject inspection = findInspection(query.get("inspectionId"), query.get("inspectionType"));
                send(exchange, 200, inspection == null ? failure("Synet findes ikke") : ok(fullInspection(inspection)));
                break;
            }
            case "/V1/Inspections/GetInspectionImages":
                send(exchange, 200, ok(listPictures(Long.parseLong(query.get("inspectionId")))));
                break;
            case "/V1/Image/Upload":
                send(exchange, 200, upload(exchange.getRequestHeaders().getFirst("Content-Type"), body));
                break;
            case "/V1/Image/Get":
                sendPicture(exchange, Long.parseLong(query.get("imageId")));
                break;
            default:
                send(exchange, 404, error("Ukendt adresse " + path));
        }
    }

    private void login(HttpExchange exchange, JsonObject request) throws IOException {
        for (JsonElement element : users) {
            JsonObject user = element.getAsJsonObject();
            if (user.get("username").getAsString().equalsIgnoreCase(request.get("username").getAsString())
                    && user.get("domain").getAsString().equalsIgnoreCase(request.get("domain").getAsString())
                    && user.get("password").getAsString().equals(request.get("password").getAsString())) {
                String token = UUID.randomUUID().toString();
                tokens.put(token, user);
                JsonObject reply = user.deepCopy();
                reply.remove("password");
                reply.remove("domain");
                reply.addProperty("accessToken", token);
                reply.addProperty("expiresAt", java.time.OffsetDateTime.now().plusHours(8).toString());
                send(exchange, 200, reply);
                return;
            }
        }
        send(exchange, 401, error("Forkert brugernavn, adgangskode eller domæne"));
    }

    /** The inspections the filter lets through, sorted and grouped as it asks. */
    private JsonArray listInspections(JsonObject filter) {
        String status = filter.get("status").getAsString();
        List<JsonObject> chosen = new ArrayList<>();
        for (JsonElement element : inspections) {
            JsonObject inspection = element.getAsJsonObject();
            String type = inspection.get("type").getAsString();
            boolean typeOn = filter.get("include" + type).getAsBoolean();
            if (typeOn && (status.equals("All") || status.equals(inspection.get("status").getAsString()))) {
                chosen.add(inspection);
            }
        }
        Comparator<JsonObject> byDate = Comparator.comparing((JsonObject i) -> i.get("inspectionDate").getAsString()).reversed();
        switch (filter.get("sorting").getAsString()) {
            case "InspectionStatus":
                chosen.sort(Comparator.comparing((JsonObject i) -> STATUSES.indexOf(i.get("status").getAsString())).thenComparing(byDate));
                break;
            case "InspectionType":
                chosen.sort(Comparator.comparing((JsonObject i) -> TYPES.indexOf(i.get("type").getAsString())).thenComparing(byDate));
                break;
            default:
                chosen.sort(byDate);
        }
        String grouping = filter.get("grouping").getAsString();
        List<String> keys = grouping.equals("InspectionStatus") ? STATUSES : grouping.equals("InspectionType") ? TYPES : List.of("All");
        Map<String, JsonArray> groups = new LinkedHashMap<>();
        for (JsonObject inspection : chosen) {
            String key = grouping.equals("InspectionStatus") ? inspection.get("status").getAsString()
                : grouping.equals("InspectionType") ? inspection.get("type").getAsString() : "All";
            groups.computeIfAbsent(key, k -> new JsonArray()).add(listItem(inspection));
        }
        JsonArray result = new JsonArray();
        for (String key : keys) {
            if (groups.containsKey(key)) {
                JsonObject group = new JsonObject();
                group.addProperty("title", TITLES.getOrDefault(key, "Alle syn"));
                group.add("inspections", groups.get(key));
                result.add(group);
            }
        }
        return result;
    }

    private JsonArray search(String text) {
        String needle = text.toLowerCase();
        JsonArray result = new JsonArray();
        for (JsonElement element : inspections) {
            JsonObject inspection = element.getAsJsonObject();
            if (inspection.get("leaseAddress").getAsString().toLowerCase().contains(needle)
                    || inspection.get("cdltString").getAsString().toLowerCase().contains(needle)) {
                result.add(listItem(inspection));
            }
        }
        return result;
    }

    private JsonObject listItem(JsonObject inspection) {
        JsonObject item = new JsonObject();
        for (String key : List.of("id", "cdltString", "leaseAddress", "type", "status", "inspectionDate")) {
            item.add(key, inspection.get(key));
        }
        return item;
    }

    private JsonObject fullInspection(JsonObject inspection) {
        JsonObject full = inspection.deepCopy();
        full.remove("status");
        full.remove("inspectionDate");
        full.add("significantDate", inspection.get("inspectionDate"));
        return full;
    }

    private JsonObject findInspection(String id, String type) {
        for (JsonElement element : inspections) {
            JsonObject inspection = element.getAsJsonObject();
            if (inspection.get("id").getAsString().equals(id) && (type == null || inspection.get("type").getAsString().equals(type))) {
                return inspection;
            }
        }
        return null;
    }

    private synchronized JsonArray listPictures(long inspectionId) {
        JsonArray result = new JsonArray();
        for (Picture picture : pictures) {
            if (picture.inspectionId != inspectionId) continue;
            JsonObject item = new JsonObject();
            item.addProperty("imageId", picture.imageId);
            item.addProperty("note", picture.note);
            item.addProperty("roomId", picture.roomId);
            JsonArray urls = new JsonArray();
            for (String size : List.of("Large", "Medium", "Small", "Thumbnail")) {
                JsonObject url = new JsonObject();
                url.addProperty("imgSize", size);
                url.addProperty("url", "/V1/Image/Get?imageId=" + picture.imageId + "&size=" + size);
                urls.add(url);
            }
            item.add("urls", urls);
            result.add(item);
        }
        return result;
    }

    /** Stores the multipart upload's picture under its inspection and answers its new id. */
    private synchronized JsonObject upload(String contentType, byte[] body) {
        Matcher matcher = Pattern.compile("boundary=\"?([^\";\\s]+)").matcher(contentType == null ? "" : contentType);
        if (!matcher.find()) return failure("Ingen multipart-grænse");
        Map<String, byte[]> parts = parseMultipart(body, ("--" + matcher.group(1)).getBytes(StandardCharsets.ISO_8859_1));
        byte[] image = parts.get("image");
        if (image == null || image.length == 0) return failure("Intet billede i forespørgslen");
        String id = text(parts, "inspectionId");
        if (findInspection(id, text(parts, "inspectionType")) == null) return failure("Synet findes ikke");
        long imageId = pictures.size() + 1;
        pictures.add(new Picture(imageId, Long.parseLong(id), Integer.parseInt(text(parts, "roomId")), text(parts, "comment"), image));
        return ok(gson.toJsonTree(imageId));
    }

    private static String text(Map<String, byte[]> parts, String name) {
        byte[] value = parts.get(name);
        return value == null ? null : new String(value, StandardCharsets.UTF_8);
    }

    private static Map<String, byte[]> parseMultipart(byte[] body, byte[] boundary) {
        Map<String, byte[]> parts = new HashMap<>();
        int start = indexOf(body, boundary, 0);
        while (start >= 0) {
            int headersStart = start + boundary.length + 2;
            int next = indexOf(body, boundary, headersStart);
            if (next < 0) break;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            String headers = new String(body, headersStart, Math.max(0, headersEnd - headersStart), StandardCharsets.UTF_8);
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            if (headersEnd >= 0 && headersEnd < next && name.find()) {
                parts.put(name.group(1), Arrays.copyOfRange(body, headersEnd + 4, next - 2));
            }
            start = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    private synchronized void sendPicture(HttpExchange exchange, long imageId) throws IOException {
        for (Picture picture : pictures) {
            if (picture.imageId == imageId) {
                exchange.getResponseHeaders().set("Content-Type", "image/jpeg");
                exchange.sendResponseHeaders(200, picture.bytes.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(picture.bytes);
                }
                return;
            }
        }
        send(exchange, 404, error("Billedet findes ikke"));
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery == null) return query;
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    private JsonObject ok(JsonElement data) {
        JsonObject reply = new JsonObject();
        reply.add("data", data);
        reply.addProperty("success", true);
        return reply;
    }

    private JsonObject failure(String message) {
        JsonObject reply = new JsonObject();
        reply.addProperty("success", false);
        reply.addProperty("message", message);
        return reply;
    }

    private JsonObject error(String message) {
        JsonObject reply = new JsonObject();
        reply.addProperty("message", message);
        return reply;
    }

    private void send(HttpExchange exchange, int status, JsonObject reply) throws IOException {
        byte[] bytes = gson.toJson(reply).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
