package appserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

/**
 * Stand-in for the app's server, which is not to be had here: an HTTP server on 127.0.0.1 that
 * computes its answers from a folder. A file that stands at a request's path is served as it is;
 * otherwise:
 * - {source}/version.dat: zlib-deflated lines type|sha256|crc32|name|size|path, one for each file
 *   {source}/files/{type}/{path}, whose name is {type}/{path};
 * - {source}/figure?names=a|b&errors=...: Base64 of deflated id|name|type|path|size|digest|1|id|address
 *   for each named file of that list;
 * - handlers/migrator?action=getVersion (OK|files|bytes|version from migrate/version),
 *   getActiveData (OK|the text of migrate/active), getMigrateFilelist (migrate/filelist where one
 *   stands, else type|path|sha256|size for each file migrate/files/{type}/{path}) and
 *   download&type=&path= (that file);
 * - remote?call=N&data=D: remote/N.txt when D is the active data handed out, else nothing.
 * Every request is kept, decoded, in requests.
 */
public class AppServer {
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private final File root;
    private final HttpServer server;
    private final String address;

    public AppServer(File root, int port) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        address = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", this::handle);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        String query = exchange.getRequestURI().getRawQuery();
        requests.add(path + "?" + (query == null ? "" : URLDecoder.decode(query, StandardCharsets.UTF_8)));
        Map<String, String> params = new HashMap<>();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        byte[] body;
        try {
            body = answer(path, params);
        } catch (Exception e) {
            body = null;
        }
        exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (body != null) {
                out.write(body);
            }
        }
    }

    private byte[] answer(String path, Map<String, String> params) throws Exception {
        File file = inside(root, path);
        if (file != null && file.isFile()) {
            return Files.readAllBytes(file.toPath());
        }
        if (path.equals("handlers/migrator") && "download".equals(params.get("action"))) {
            File download = inside(new File(root, "migrate/files/" + params.get("type")), params.get("path"));
            return download != null && download.isFile() ? Files.readAllBytes(download.toPath()) : null;
        }
        if (path.equals("handlers/migrator")) {
            return migrator(params).getBytes(StandardCharsets.UTF_8);
        }
        if (path.equals("remote")) {
            String active = read("migrate/active");
            File answer = new File(root, "remote/" + Integer.parseInt(params.get("call")) + ".txt");
            return active != null && active.equals(params.get("data")) && answer.isFile()
                    ? Files.readAllBytes(answer.toPath()) : new byte[0];
        }
        String source = path.contains("/") ? path.substring(0, path.lastIndexOf('/')) : "";
        if (path.endsWith("/version.dat")) {
            return deflate(String.join("\n", listing(new File(root, source + "/files"), true)));
        }
        if (path.endsWith("/figure")) {
            return Base64.getEncoder().encode(deflate(figure(source, params.get("names"))));
        }
        return null;
    }

    private String migrator(Map<String, String> params) throws Exception {
        File files = new File(root, "migrate/files");
        switch (params.get("action")) {
            case "getVersion":
                long bytes = 0;
                List<String> lines = listing(files, false);
                for (String line : lines) {
                    bytes += Long.parseLong(line.substring(line.lastIndexOf('|') + 1));
                }
                return "OK|" + lines.size() + "|" + bytes + "|" + read("migrate/version").trim();
            case "getActiveData":
                return "OK|" + read("migrate/active");
            case "getMigrateFilelist":
                String list = read("migrate/filelist");
                return list != null ? list : String.join("\n", listing(files, false));
            default:
                throw new IllegalArgumentException(params.get("action"));
        }
    }

    /** The entries of the version list for the named files, their sources on this server. */
    private String figure(String source, String names) throws Exception {
        InflaterInputStream in = new InflaterInputStream(
                new ByteArrayInputStream(answer(source + "/version.dat", Map.of())));
        String[] lines = new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n");
        List<String> wanted = List.of(names.split("\\|"));
        List<String> entries = new ArrayList<>();
        for (int i = 0; i < lines.length; i++) {
            String[] f = lines[i].split("\\|");
            if (f.length == 6 && wanted.contains(f[3])) {
                int id = i + 1;
                entries.add(id + "|" + f[3] + "|" + f[0] + "|" + f[5] + "|" + f[4] + "|" + f[1] + "|1|" + id
                        + "|" + address + "/" + source + "/files/" + f[3]);
            }
        }
        return String.join("|", entries);
    }

    /** A line for each file {type}/{path} under dir: type|sha256|crc32|name|size|path, or type|path|sha256|size. */
    private static List<String> listing(File dir, boolean update) throws Exception {
        List<String> lines = new ArrayList<>();
        List<File> files;
        try (var walk = Files.walk(dir.toPath())) {
            files = walk.filter(Files::isRegularFile).map(java.nio.file.Path::toFile).sorted().toList();
        }
        for (File file : files) {
            String name = dir.toPath().relativize(file.toPath()).toString().replace(File.separatorChar, '/');
            String type = name.substring(0, name.indexOf('/'));
            String rel = name.substring(name.indexOf('/') + 1);
            byte[] data = Files.readAllBytes(file.toPath());
            StringBuilder sha = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) {
                sha.append(String.format("%02x", b));
            }
            CRC32 crc = new CRC32();
            crc.update(data);
            lines.add(update
                    ? type + "|" + sha + "|" + String.format("%08x", crc.getValue()) + "|" + name + "|" + data.length + "|" + rel
                    : type + "|" + rel + "|" + sha + "|" + data.length);
        }
        return lines;
    }

    private String read(String name) throws IOException {
        File file = new File(root, name);
        return file.isFile() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : null;
    }

    private static File inside(File dir, String path) throws IOException {
        File file = new File(dir, path).getCanonicalFile();
        return file.getPath().startsWith(dir.getCanonicalPath() + File.separator) ? file : null;
    }

    private static byte[] deflate(String text) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DeflaterOutputStream out = new DeflaterOutputStream(bytes)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }
}
