// Stand-in for the Google Drive v3 REST server (https://www.googleapis.com/ drive/v3/ and its upload/
// path), which cannot be had here. A small HTTP server on 127.0.0.1 that keeps folders and files in
// memory and answers, in the JSON the served google-api-services-drive client parses, the calls
// app.drive.backup.DriveBackupManager makes: files.list (q of clauses joined by "and":
// mimeType='..', trashed=false|true, '<id>' in parents; spaces), files.create of a folder or file
// from its metadata (name, mimeType, parents), and files.create / files.update with a resumable
// media upload.
// Every request needs an "Authorization: Bearer <token>" header (the token the stand-in
// GoogleAuthUtil gives), else 401. "root" is the id of the root folder.
// Run: java driveserver.DriveServer [port]; point the app's appCfg_drive_rootUrl setting at the
// address it prints. Folders and files live as long as the server runs.
package driveserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

public class DriveServer {

    /** A kept folder or file. */
    public static class Entry {
        public final String id;
        public String name = "Untitled";
        public String mimeType = "application/octet-stream";
        public List<String> parents = new ArrayList<>();
        public boolean trashed;
        public byte[] content = new byte[0];

        Entry(String id) {
            this.id = id;
        }
    }

    /** A resumable upload between its start and its last byte; target null makes a new file. */
    private static class Upload {
        String target;
        JsonObject metadata;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    }

    private static final Pattern MIME_TYPE_CLAUSE = Pattern.compile("mimeType\\s*=\\s*'((?:[^'\\\\]|\\\\.)*)'");
    private static final Pattern TRASHED_CLAUSE = Pattern.compile("trashed\\s*=\\s*(true|false)");
    private static final Pattern PARENT_CLAUSE = Pattern.compile("'((?:[^'\\\\]|\\\\.)*)'\\s+in\\s+parents");

    private final HttpServer server;
    private final Map<String, Entry> entries = new LinkedHashMap<>();
    private final Map<String, Upload> uploads = new HashMap<>();
    private int nextId = 1;

    /** Starts serving on 127.0.0.1:port (0 = any free port). */
    public DriveServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The address for the app's appCfg_drive_rootUrl setting (the client's root URL). */
    public String getRootUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** The folders and files directly inside the folder parentId ("root" for the top), in creation order. */
    public synchronized List<Entry> children(String parentId) {
        List<Entry> found = new ArrayList<>();
        for (Entry e : entries.values()) {
            if (e.parents.contains(parentId)) {
                found.add(e);
            }
        }
        return found;
    }

    public static void main(String[] args) throws IOException {
        System.out.println(new DriveServer(args.length > 0 ? Integer.parseInt(args[0]) : 8081).getRootUrl());
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestHeaders().getFirst("X-HTTP-Method-Override");
        method = method != null ? method : ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        Map<String, String> query = query(ex.getRequestURI().getRawQuery());
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        int status = 200;
        JsonObject answer = null;
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            if ("gzip".equals(ex.getRequestHeaders().getFirst("Content-Encoding"))) {
                body = new GZIPInputStream(new ByteArrayInputStream(body)).readAllBytes();
            }
            if (auth == null || !auth.startsWith("Bearer ") || auth.length() <= "Bearer ".length()) {
                status = 401;
            } else if (path.equals("/drive/v3/files") && method.equals("GET")) {
                answer = list(query.get("q"), query.get("spaces"));
                status = answer == null ? 400 : 200;
            } else if (path.equals("/drive/v3/files") && method.equals("POST")) {
                answer = json(newEntry(parse(body)));
            } else if (path.startsWith("/upload/drive/v3/files") && "resumable".equals(query.get("uploadType"))) {
                String target = path.equals("/upload/drive/v3/files") ? null
                        : path.startsWith("/upload/drive/v3/files/") ? path.substring("/upload/drive/v3/files/".length()) : "";
                if (target != null && !entries.containsKey(target)) {
                    status = 404;
                } else if (query.get("upload_id") == null && (method.equals("POST") || method.equals("PATCH"))) {
                    // the start: keeps the metadata and tells where the bytes go
                    Upload u = new Upload();
                    u.target = target;
                    u.metadata = parse(body);
                    String uploadId = "u" + nextId++;
                    uploads.put(uploadId, u);
                    ex.getResponseHeaders().set("Location", getRootUrl() + path.substring(1)
                            + "?uploadType=resumable&upload_id=" + uploadId);
                } else if (uploads.containsKey(query.get("upload_id")) && method.equals("PUT")) {
                    status = receive(uploads.get(query.get("upload_id")), ex.getRequestHeaders().getFirst("Content-Range"), body, ex);
                    if (status == 200) {
                        Upload u = uploads.remove(query.get("upload_id"));
                        Entry e = u.target == null ? newEntry(u.metadata) : entries.get(u.target);
                        apply(e, u.metadata);
                        e.content = u.bytes.toByteArray();
                        answer = json(e);
                    }
                } else {
                    status = 404;
                }
            } else {
                status = 404;
            }
        } catch (Exception e) {
            status = 400;
        }
        if (status != 200 && status != 308) {
            answer = new JsonObject();
            JsonObject error = new JsonObject();
            error.addProperty("code", status);
            error.addProperty("message", status == 401 ? "Login Required" : status == 404 ? "File not found" : "Invalid Value");
            answer.add("error", error);
        }
        byte[] out = answer == null ? new byte[0] : answer.toString().getBytes(StandardCharsets.UTF_8);
        if (answer != null) {
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        }
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        if (out.length > 0) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out);
            }
        }
        ex.close();
    }

    /** Adds one chunk ("bytes a-b/total" or "bytes * /total"); 200 once all bytes are in, else 308. */
    private static int receive(Upload u, String contentRange, byte[] body, HttpExchange ex) {
        Matcher m = Pattern.compile("bytes (?:(\\d+)-\\d+|\\*)/(\\d+|\\*)").matcher(contentRange == null ? "" : contentRange);
        if (!m.matches() || (m.group(1) != null && Long.parseLong(m.group(1)) != u.bytes.size())) {
            return 400;
        }
        u.bytes.write(body, 0, body.length);
        if (m.group(2).equals("*") || u.bytes.size() < Long.parseLong(m.group(2))) {
            if (u.bytes.size() > 0) {
                ex.getResponseHeaders().set("Range", "bytes=0-" + (u.bytes.size() - 1));
            }
            return 308;
        }
        return 200;
    }

    /** The entries the query and spaces select; null when a clause is not understood. */
    private JsonObject list(String q, String spaces) {
        JsonArray files = new JsonArray();
        List<Entry> found = new ArrayList<>(entries.values());
        if (spaces != null && !spaces.matches("(.*,)?drive(,.*)?")) {
            found.clear();
        }
        if (q != null && !q.trim().isEmpty()) {
            for (String clause : q.trim().split("\\s+and\\s+(?=(?:[^']*'[^']*')*[^']*$)")) {
                Matcher m = MIME_TYPE_CLAUSE.matcher(clause.trim());
                Matcher t = TRASHED_CLAUSE.matcher(clause.trim());
                Matcher p = PARENT_CLAUSE.matcher(clause.trim());
                if (m.matches()) {
                    String value = m.group(1).replaceAll("\\\\(.)", "$1");
                    found.removeIf(e -> !value.equals(e.mimeType));
                } else if (t.matches()) {
                    found.removeIf(e -> e.trashed != Boolean.parseBoolean(t.group(1)));
                } else if (p.matches()) {
                    String parent = p.group(1).replaceAll("\\\\(.)", "$1");
                    found.removeIf(e -> !e.parents.contains(parent));
                } else {
                    return null;
                }
            }
        }
        for (Entry e : found) {
            files.add(json(e));
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("kind", "drive#fileList");
        answer.addProperty("incompleteSearch", false);
        answer.add("files", files);
        return answer;
    }

    /** A new folder or file with the given metadata, in the root folder unless parents are named. */
    private Entry newEntry(JsonObject metadata) {
        Entry e = new Entry("f" + nextId++);
        e.parents.add("root");
        apply(e, metadata);
        entries.put(e.id, e);
        return e;
    }

    /** Sets the metadata fields the request names, leaving the others as they were. */
    private static void apply(Entry e, JsonObject metadata) {
        if (metadata.has("name")) {
            e.name = metadata.get("name").getAsString();
        }
        if (metadata.has("mimeType")) {
            e.mimeType = metadata.get("mimeType").getAsString();
        }
        if (metadata.has("parents")) {
            e.parents = new ArrayList<>();
            for (JsonElement parent : metadata.getAsJsonArray("parents")) {
                e.parents.add(parent.getAsString());
            }
        }
    }

    /** The fields Drive v3 answers by default for a file. */
    private static JsonObject json(Entry e) {
        JsonObject o = new JsonObject();
        o.addProperty("kind", "drive#file");
        o.addProperty("id", e.id);
        o.addProperty("name", e.name);
        o.addProperty("mimeType", e.mimeType);
        return o;
    }

    private static JsonObject parse(byte[] body) {
        String text = new String(body, StandardCharsets.UTF_8).trim();
        return text.isEmpty() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> values = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                values.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return values;
    }
}
