// Stand-in for the web calendar server (the product's remote host and its "cengine.php" endpoint),
// which cannot be had here. A small HTTP server on 127.0.0.1 that takes what SrvcWebCal,
// SrvcGetServerDir and SrvcChgPass send: every query value is "ms value" encrypted with
// crypto.Crypto (hex), the same ms for all values of one request. POST with act=gsd (cgae, cop)
// creates or returns the account's folder and answers its id; act=chp (cosd, cop, ncop) changes
// the folder's password; no act is the multipart upload (cosd, cop), kept as <root>/<cosd>/<file>.
// GET /<cosd>/<file> serves a kept file, GET /<cosd>/ lists them. Accounts live as long as the
// server runs.
// Run: java webcalserver.WebCalServer [port] [folder]; point the app's appCfg_webCal_serverUrl
// setting at the address it prints.
package webcalserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import crypto.Crypto;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class WebCalServer {

    /** The access key the app sends as aatk. */
    public static final String ACCESS_KEY = "YOUR_ACCESS_KEY";

    private final File root;
    private final HttpServer server;
    private final Map<String, String> folderOfAccount = new HashMap<>();
    private final Map<String, String> passwordOfFolder = new HashMap<>();
    private int nextFolder = 1001;

    /** Starts serving on 127.0.0.1:port (0 = any free port), keeping files under root. */
    public WebCalServer(int port, File root) throws IOException {
        this.root = root;
        root.mkdirs();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The address for the app's appCfg_webCal_serverUrl setting. */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/bin/cengine.php";
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        File root = new File(args.length > 1 ? args[1] : "webcal-files");
        WebCalServer s = new WebCalServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080, root);
        System.out.println(s.getUrl() + "  files: " + root.getAbsolutePath());
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        int status;
        byte[] answer = new byte[0];
        String path = ex.getRequestURI().getPath();
        try {
            if ("GET".equals(ex.getRequestMethod())) {
                Path file = root.toPath().resolve(path.substring(1)).normalize();
                status = file.startsWith(root.toPath()) && Files.exists(file) ? 200 : 404;
                if (status == 200 && Files.isDirectory(file)) {
                    // A calendar folder answers with the names of its files, one a line.
                    answer = String.join("\n", file.toFile().list()).getBytes(StandardCharsets.UTF_8);
                } else if (status == 200) {
                    answer = Files.readAllBytes(file);
                }
            } else if (!"POST".equals(ex.getRequestMethod()) || !path.endsWith("/bin/cengine.php")) {
                status = 404;
            } else {
                Map<String, String> p = decryptQuery(ex.getRequestURI().getRawQuery());
                if (p == null) {
                    status = 400;
                } else if (!ACCESS_KEY.equals(p.get("aatk")) || isEmpty(p.get("at"))) {
                    status = 403;
                } else if ("gsd".equals(p.get("act"))) {
                    String folder = folder(p.get("cgae"), p.get("cop"));
                    status = folder == null ? 403 : 200;
                    answer = folder == null ? answer : folder.getBytes(StandardCharsets.US_ASCII);
                } else if ("chp".equals(p.get("act"))) {
                    status = isEmpty(p.get("ncop")) ? 400 : checkFolder(p);
                    if (status == 200) {
                        passwordOfFolder.put(p.get("cosd"), p.get("ncop"));
                    }
                } else if (p.get("act") != null) {
                    status = 400;
                } else {
                    status = checkFolder(p);
                    if (status == 200) {
                        status = keepUpload(p.get("cosd"), ex.getRequestHeaders().getFirst("Content-Type"),
                                ex.getRequestBody().readAllBytes());
                    }
                }
            }
        } catch (Exception e) {
            status = 500;
        }
        ex.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
        if (answer.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(answer);
            }
        }
        ex.close();
    }

    /** The account's folder, made on its first request; null when the password is not the folder's. */
    private String folder(String account, String md5) {
        if (isEmpty(account) || isEmpty(md5)) {
            return null;
        }
        String folder = folderOfAccount.get(account);
        if (folder == null) {
            while (new File(root, "" + nextFolder).exists()) {
                nextFolder++;
            }
            folder = "" + nextFolder++;
            new File(root, folder).mkdirs();
            folderOfAccount.put(account, folder);
            passwordOfFolder.put(folder, md5);
        }
        return md5.equals(passwordOfFolder.get(folder)) ? folder : null;
    }

    /** 200 when cosd is a known folder and cop its password; 404 for an unknown folder, else 403. */
    private int checkFolder(Map<String, String> p) {
        String md5 = passwordOfFolder.get(p.get("cosd"));
        if (md5 == null) {
            return 404;
        }
        return md5.equals(p.get("cop")) ? 200 : 403;
    }

    /** Keeps the part "uploaded_file" of a multipart body as <root>/<folder>/<its file's name>. */
    private int keepUpload(String folder, String contentType, byte[] body) throws IOException {
        int b = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (b < 0) {
            return 400;
        }
        String boundary = "--" + contentType.substring(b + "boundary=".length()).trim();
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int start = text.indexOf(boundary + "\r\n");
        int headersEnd = text.indexOf("\r\n\r\n", start);
        int end = text.indexOf("\r\n" + boundary, headersEnd);
        if (start < 0 || headersEnd < 0 || end < 0) {
            return 400;
        }
        String headers = text.substring(start, headersEnd);
        int f = headers.indexOf("filename=\"");
        if (!headers.contains("name=\"uploaded_file\"") || f < 0) {
            return 400;
        }
        String name = headers.substring(f + "filename=\"".length(), headers.indexOf('"', f + "filename=\"".length()));
        name = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
        if (name.isEmpty() || name.startsWith(".")) {
            return 400;
        }
        File dir = new File(root, folder);
        dir.mkdirs();
        Files.write(new File(dir, name).toPath(),
                text.substring(headersEnd + 4, end).getBytes(StandardCharsets.ISO_8859_1));
        return 200;
    }

    /** The query's values decrypted, their "ms " prefix taken off; null when one does not decrypt. */
    private static Map<String, String> decryptQuery(String query) {
        Map<String, String> values = new HashMap<>();
        String ms = null;
        if (query == null) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance(Crypto.TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE,
                    new SecretKeySpec(Crypto.KEY.getBytes(StandardCharsets.US_ASCII), "AES"),
                    new IvParameterSpec(Crypto.IV.getBytes(StandardCharsets.US_ASCII)));
            for (String pair : query.split("&")) {
                String[] kv = pair.split("=", 2);
                String[] msValue = new String(cipher.doFinal(hex(kv[1])), StandardCharsets.UTF_8).split(" ", 2);
                if (msValue.length < 2 || !msValue[0].matches("[0-9]{1,3}") || (ms != null && !ms.equals(msValue[0]))) {
                    return null;
                }
                ms = msValue[0];
                values.put(kv[0], msValue[1]);
            }
        } catch (Exception e) {
            return null;
        }
        return values;
    }

    private static byte[] hex(String s) {
        byte[] bytes = new byte[s.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
