/*
 * A stand-in for the station's servers, which can't be had here: the JSON API (api.php?data=...),
 * the message endpoint (POST api.php), the chart and playlist services, the lyric service, the
 * iTunes search and the Icecast stream. One HTTPS listener on 127.0.0.1:443 answers for every host
 * name the app's code names, by path alone, one request a connection, from a data folder its user
 * fills:
 *   <data>.json for api.php?data=<data> (episodes.json filtered by pid), chart.json, playlist.json,
 *   lyric.json (filtered by artist and track), itunes.json (filtered by term), stream.mp3 (looped
 *   on /radio/8000/*.mp3) with titles.txt (one "Artist - Track" a line: the ICY title, the next one
 *   every 20 s of audio), and any other file (images) by its path.
 * Files are read on each request, so a change in the data folder shows at once. A data file that
 * is not valid JSON is sent as it is (filtered endpoints too), so a test can give a bad answer.
 *
 * HTTP is written by hand on an SSLServerSocket, not with com.sun.net.httpserver: that one sends
 * "Icy-metaint" where ExoPlayer looks up "icy-metaint" in the JDK's case-sensitive header map, and
 * it refuses the raw UTF-8 bytes that the JDK's HttpURLConnection puts in a query ("Dvořák").
 *
 * At start it makes in workDir (or reuses): server.p12 (its key, SAN for every host name),
 * server.pem and truststore.jks (its certificate; password changeit) and hosts (every name ->
 * 127.0.0.1). A JVM reaches it with -Djdk.net.hosts.file=<workDir>/hosts
 * -Djavax.net.ssl.trustStore=<workDir>/truststore.jks -Djavax.net.ssl.trustStorePassword=changeit
 * (JDK 17 reads both at first use, so they may be made after that JVM started). Messages received
 * are kept in workDir/messages/<n>/ (fields.properties, UTF-8, and the file part as it came).
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;

public class StationServer {

    /** Every host name the app's code names (plus localhost: the hosts file is the only resolver). */
    static final String[] HOSTS = {
            "api.station.example", "ap01.station-one.example", "ap01.radio.example",
            "radio-api.example", "api.chartsource.example", "api.station-two.example",
            "music.example", "itunes.apple.com", "icecast.stream.example",
            "icecast.soundhub.example", "soundhub.example", "onair.example",
            "www.station.example", "localhost"};

    static final String PASSWORD = "changeit";
    /** Audio bytes between two ICY metadata blocks (Icecast's usual value). */
    static final int METAINT = 16000;
    /** How long each title of titles.txt is on air. */
    static final int TITLE_SECONDS = 20;

    /** The stream's rough rate: 64 KB/s, four times a 128 kbps stream's. */
    static final int BYTES_PER_SECOND = 64 * 1024;

    private final File dataDir;
    private final File workDir;
    private ServerSocket serverSocket;
    private final Set<Socket> connections = ConcurrentHashMap.newKeySet();
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private volatile boolean running = true;

    /** One request as it came: the target's path and raw query, headers by lower-case name. */
    private record Request(String method, String path, String rawQuery, Map<String, String> headers,
                           byte[] body, OutputStream out) {
    }

    private StationServer(File dataDir, File workDir) {
        this.dataDir = dataDir;
        this.workDir = workDir;
    }

    public static StationServer start(File dataDir, File workDir) throws Exception {
        StationServer s = new StationServer(dataDir, workDir);
        workDir.mkdirs();
        s.makeFiles();

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(new File(workDir, "server.p12").toPath())) {
            keyStore.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        s.serverSocket = ssl.getServerSocketFactory().createServerSocket();
        s.serverSocket.setReuseAddress(true);
        s.serverSocket.bind(new InetSocketAddress("127.0.0.1", 443), 50);
        // A thread a connection: streams never end
        s.executor.execute(() -> {
            while (s.running) {
                try {
                    Socket socket = s.serverSocket.accept();
                    s.executor.execute(() -> s.connection(socket));
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        });
        return s;
    }

    public void stop() {
        running = false;
        try {
            serverSocket.close();
        } catch (IOException ignored) {
        }
        for (Socket socket : connections) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
        executor.shutdownNow();
        try {
            // the port is free again only once the listener and its connections have ended
            executor.awaitTermination(10, TimeUnit.SECONDS);
        } catch (InterruptedException ignored) {
        }
    }

    /** Args: dataDir [workDir, default target/stand-in]. Runs until killed. */
    public static void main(String[] args) throws Exception {
        File data = new File(args[0]);
        File work = new File(args.length > 1 ? args[1] : "target/stand-in");
        start(data, work);
        System.out.println("stand-in server on https://127.0.0.1:443, data " + data + ", work " + work);
    }

    // Key, certificate, trust store and hosts file; each one is reused when it exists.
    private void makeFiles() throws Exception {
        File p12 = new File(workDir, "server.p12");
        File pem = new File(workDir, "server.pem");
        File trust = new File(workDir, "truststore.jks");
        File hosts = new File(workDir, "hosts");
        if (!p12.exists()) {
            StringBuilder san = new StringBuilder("SAN=");
            for (String h : HOSTS) san.append(san.length() > 4 ? "," : "").append("dns:").append(h);
            File tmp = new File(workDir, "server.p12.tmp");
            tmp.delete();
            keytool("-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048",
                    "-validity", "3650", "-dname", "CN=station stand-in", "-ext", san.toString(),
                    "-keystore", tmp.getPath(), "-storetype", "PKCS12",
                    "-storepass", PASSWORD, "-keypass", PASSWORD);
            move(tmp, p12);
            pem.delete();
            trust.delete();
        }
        if (!pem.exists()) {
            File tmp = new File(workDir, "server.pem.tmp");
            tmp.delete();
            keytool("-exportcert", "-rfc", "-alias", "standin", "-keystore", p12.getPath(),
                    "-storepass", PASSWORD, "-file", tmp.getPath());
            move(tmp, pem);
        }
        if (!trust.exists()) {
            File tmp = new File(workDir, "truststore.jks.tmp");
            tmp.delete();
            keytool("-importcert", "-noprompt", "-alias", "standin", "-file", pem.getPath(),
                    "-keystore", tmp.getPath(), "-storetype", "JKS", "-storepass", PASSWORD);
            move(tmp, trust);
        }
        if (!hosts.exists()) {
            File tmp = new File(workDir, "hosts.tmp");
            Files.writeString(tmp.toPath(), "127.0.0.1 " + String.join(" ", HOSTS) + "\n");
            move(tmp, hosts);
        }
    }

    private static void keytool(String... args) throws Exception {
        List<String> cmd = new ArrayList<>();
        cmd.add(System.getProperty("java.home") + "/bin/keytool");
        cmd.addAll(Arrays.asList(args));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        if (p.waitFor() != 0) throw new IOException("keytool failed: " + out);
    }

    // Other JVMs read these files: each appears whole
    private static void move(File from, File to) throws IOException {
        Files.move(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    // One request, its answer, then the connection closes
    private void connection(Socket socket) {
        connections.add(socket);
        try (socket) {
            socket.setSoTimeout(30_000); // for reading the request; a stream only writes
            InputStream in = socket.getInputStream();
            String[] line = readLine(in).split(" ");
            if (line.length < 2) return;
            Map<String, String> headers = new HashMap<>();
            for (String h = readLine(in); !h.isEmpty(); h = readLine(in)) {
                int colon = h.indexOf(':');
                if (colon > 0) headers.put(h.substring(0, colon).trim().toLowerCase(Locale.ROOT), h.substring(colon + 1).trim());
            }
            String length = headers.get("content-length");
            byte[] body = length == null ? new byte[0] : in.readNBytes(Integer.parseInt(length));
            int q = line[1].indexOf('?');
            Request r = new Request(line[0], decode(q < 0 ? line[1] : line[1].substring(0, q)),
                    q < 0 ? null : line[1].substring(q + 1), headers, body, socket.getOutputStream());
            System.out.println("[stand-in] " + r.method + " " + headers.get("host")
                    + new String(line[1].getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            try {
                handle(r);
            } catch (IOException | InterruptedException e) {
                throw e;
            } catch (Exception e) {
                e.printStackTrace();
                send(r, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException | InterruptedException e) {
            // the client went away, or the server stops; a failed handshake says so
            if (e instanceof SSLHandshakeException) System.out.println("[stand-in] " + e);
        } finally {
            connections.remove(socket);
        }
    }

    /** A line of the request head; its bytes become chars one to one (decode() makes UTF-8 of them). */
    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int c = in.read(); c >= 0 && c != '\n'; c = in.read()) {
            if (c != '\r') line.append((char) c);
        }
        return line.toString();
    }

    private void handle(Request r) throws IOException, InterruptedException {
        String path = r.path;
        Map<String, String> query = query(r.rawQuery);
        if (path.matches("/radio/8000/[^/]+\\.mp3")) {
            stream(r);
        } else if (path.equals("/api.php") && r.method.equals("POST")) {
            message(r);
        } else if (path.equals("/api.php")) {
            String data = query.getOrDefault("data", "");
            if (!data.matches("[a-z_]+")) {
                notFound(r);
            } else if (data.equals("episodes")) {
                json(r, "episodes.json", "episodes", m -> same(m.get("pid"), query.get("pid")));
            } else {
                json(r, data + ".json", null, null);
            }
        } else if (path.equals("/radio/chart.php")) {
            json(r, "chart.json", null, null);
        } else if (path.equals("/radio/playlist.php")) {
            json(r, "playlist.json", null, null);
        } else if (path.equals("/app_lyric_json.php")) {
            json(r, "lyric.json", "result",
                    m -> same(m.get("artist"), query.get("artist")) && same(m.get("track"), query.get("track")));
        } else if (path.equals("/search")) {
            itunes(r, query.getOrDefault("term", ""), query.get("limit"));
        } else {
            file(r, path);
        }
    }

    interface Filter {
        boolean keep(Map<?, ?> entry);
    }

    private static boolean same(Object value, String wanted) {
        return wanted != null && value != null && String.valueOf(value).trim().equalsIgnoreCase(wanted.trim());
    }

    // A data file; with a filter, only the entries of its list under key that the filter keeps
    private void json(Request r, String name, String key, Filter filter) throws IOException {
        File f = new File(dataDir, name);
        if (!f.isFile()) {
            notFound(r);
            return;
        }
        byte[] body = Files.readAllBytes(f.toPath());
        if (filter != null) {
            Map<String, Object> root = parseObject(body);
            if (root != null && root.get(key) instanceof List<?> list) {
                List<Object> kept = new ArrayList<>();
                for (Object o : list) {
                    if (o instanceof Map<?, ?> m && filter.keep(m)) kept.add(o);
                }
                root.put(key, kept);
                body = Json.write(root).getBytes(StandardCharsets.UTF_8);
            }
        }
        send(r, 200, "application/json; charset=utf-8", body);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> parseObject(byte[] body) {
        try {
            Object o = Json.parse(new String(body, StandardCharsets.UTF_8));
            return o instanceof Map ? (Map<String, Object>) o : null;
        } catch (RuntimeException e) {
            return null; // sent as it is
        }
    }

    // iTunes search: the results whose artist, track and album hold every word of the term
    private void itunes(Request r, String term, String limit) throws IOException {
        File f = new File(dataDir, "itunes.json");
        if (!f.isFile()) {
            notFound(r);
            return;
        }
        byte[] body = Files.readAllBytes(f.toPath());
        Map<String, Object> root = parseObject(body);
        if (root != null && root.get("results") instanceof List<?> list) {
            List<String> words = new ArrayList<>();
            for (String w : term.toLowerCase(Locale.ROOT).split("\\s+")) {
                if (!w.isEmpty() && !w.equals("-")) words.add(w);
            }
            int max = limit != null && limit.matches("\\d+") ? Integer.parseInt(limit) : 50;
            List<Object> kept = new ArrayList<>();
            for (Object o : list) {
                if (!(o instanceof Map<?, ?> m) || kept.size() >= max || words.isEmpty()) continue;
                String text = (m.get("artistName") + " " + m.get("trackName") + " " + m.get("collectionName"))
                        .toLowerCase(Locale.ROOT);
                if (words.stream().allMatch(text::contains)) kept.add(o);
            }
            root.put("resultCount", new Json.Num(String.valueOf(kept.size())));
            root.put("results", kept);
            body = Json.write(root).getBytes(StandardCharsets.UTF_8);
        }
        send(r, 200, "application/json; charset=utf-8", body);
    }

    // Any other GET: a file of the data folder by its path (images, audio)
    private void file(Request r, String path) throws IOException {
        Path root = dataDir.toPath().toAbsolutePath().normalize();
        Path p = root.resolve(path.replaceFirst("^/+", "")).normalize();
        if (!r.method.equals("GET") || !p.startsWith(root) || !Files.isRegularFile(p)) {
            notFound(r);
            return;
        }
        String name = p.getFileName().toString().toLowerCase(Locale.ROOT);
        String type = name.endsWith(".png") ? "image/png"
                : name.endsWith(".jpg") || name.endsWith(".jpeg") ? "image/jpeg"
                : name.endsWith(".mp3") ? "audio/mpeg"
                : name.endsWith(".json") ? "application/json; charset=utf-8"
                : "application/octet-stream";
        send(r, 200, type, Files.readAllBytes(p));
    }

    // The message POST (multipart/form-data): kept in workDir/messages/<n>/
    private void message(Request r) throws IOException {
        String type = r.headers.getOrDefault("content-type", "");
        Matcher bm = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type);
        if (!type.startsWith("multipart/form-data") || !bm.find()) {
            send(r, 400, "text/plain", "multipart/form-data expected".getBytes());
            return;
        }
        byte[] delimiter = ("\r\n--" + bm.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        Properties fields = new Properties();
        String fileName = null;
        byte[] fileData = null;

        // Prefixing CRLF lets the first delimiter be found like the others
        byte[] all = new byte[r.body.length + 2];
        all[0] = '\r';
        all[1] = '\n';
        System.arraycopy(r.body, 0, all, 2, r.body.length);
        int at = indexOf(all, delimiter, 0);
        while (at >= 0) {
            int start = at + delimiter.length;
            if (start + 2 > all.length || (all[start] == '-' && all[start + 1] == '-')) break;
            start += 2; // CRLF after the delimiter
            int next = indexOf(all, delimiter, start);
            if (next < 0) break;
            int headerEnd = indexOf(all, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headerEnd < 0 || headerEnd > next) break;
            String headers = new String(all, start, headerEnd - start, StandardCharsets.UTF_8);
            byte[] value = Arrays.copyOfRange(all, headerEnd + 4, next);
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
            if (file.find()) {
                fileName = new File(file.group(1)).getName();
                fileData = value;
                fields.setProperty("file", fileName);
            } else if (name.find()) {
                fields.setProperty(name.group(1), new String(value, StandardCharsets.UTF_8));
            }
            at = next;
        }

        File dir = nextMessageDir();
        try (Writer w = Files.newBufferedWriter(new File(dir, "fields.properties").toPath())) {
            fields.store(w, "message received by the stand-in server");
        }
        if (fileData != null) {
            Files.write(new File(dir, fileName.isEmpty() ? "file" : fileName).toPath(), fileData);
        }
        send(r, 200, "application/json; charset=utf-8", "{\"status\":\"ok\"}".getBytes());
    }

    private synchronized File nextMessageDir() throws IOException {
        File messages = new File(workDir, "messages");
        messages.mkdirs();
        int n = 1;
        while (new File(messages, String.valueOf(n)).exists()) n++;
        File dir = new File(messages, String.valueOf(n));
        Files.createDirectories(dir.toPath());
        return dir;
    }

    private static int indexOf(byte[] data, byte[] part, int from) {
        outer:
        for (int i = from; i <= data.length - part.length; i++) {
            for (int j = 0; j < part.length; j++) {
                if (data[i + j] != part[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    // The live stream: stream.mp3 over and over, answered as Icecast does (HTTP/1.0, lower-case
    // icy- headers), with ICY titles when the request has "Icy-MetaData: 1". The next title after
    // each TITLE_SECONDS of 128 kbps audio; a title block only when it changed (as Icecast does),
    // else a zero length byte. Throttled to BYTES_PER_SECOND.
    private void stream(Request r) throws IOException, InterruptedException {
        File f = new File(dataDir, "stream.mp3");
        if (!f.isFile()) {
            notFound(r);
            return;
        }
        byte[] mp3 = Files.readAllBytes(f.toPath());
        File t = new File(dataDir, "titles.txt");
        List<String> titles = new ArrayList<>();
        if (t.isFile()) {
            for (String line : Files.readAllLines(t.toPath())) {
                if (!line.isBlank()) titles.add(line.trim());
            }
        }
        boolean icy = "1".equals(r.headers.get("icy-metadata"));
        OutputStream out = r.out;
        out.write(("HTTP/1.0 200 OK\r\nContent-Type: audio/mpeg\r\nicy-name: Station stand-in\r\nicy-br: 128\r\n"
                + (icy ? "icy-metaint: " + METAINT + "\r\n" : "") + "\r\n").getBytes(StandardCharsets.ISO_8859_1));

        long begin = System.nanoTime();
        long sent = 0;
        int pos = 0;          // in mp3
        int toMeta = METAINT; // audio bytes left before the next metadata block
        String lastTitle = null;
        while (running) {
            int n = Math.min(4096, mp3.length - pos);
            if (icy) n = Math.min(n, toMeta);
            out.write(mp3, pos, n);
            pos += n;
            sent += n;
            toMeta -= n;
            if (pos == mp3.length) {
                pos = 0;
            }
            if (icy && toMeta == 0) {
                String title = titles.isEmpty() ? null : titles.get((int) (sent / (16_000L * TITLE_SECONDS) % titles.size()));
                if (title != null && !title.equals(lastTitle)) {
                    byte[] text = ("StreamTitle='" + title + "';").getBytes(StandardCharsets.UTF_8);
                    int blocks = (text.length + 15) / 16;
                    byte[] meta = new byte[1 + blocks * 16];
                    meta[0] = (byte) blocks;
                    System.arraycopy(text, 0, meta, 1, text.length);
                    out.write(meta);
                    lastTitle = title;
                } else {
                    out.write(0);
                }
                toMeta = METAINT;
            }
            out.flush();
            long wait = begin + sent * 1_000_000_000L / BYTES_PER_SECOND - System.nanoTime();
            if (wait > 0) Thread.sleep(wait / 1_000_000, (int) (wait % 1_000_000));
        }
    }

    private static void notFound(Request r) throws IOException {
        send(r, 404, "text/plain", "not found".getBytes());
    }

    private static void send(Request r, int status, String type, byte[] body) throws IOException {
        String reason = switch (status) {
            case 200 -> "OK";
            case 400 -> "Bad Request";
            case 404 -> "Not Found";
            default -> "Internal Server Error";
        };
        String head = "HTTP/1.1 " + status + " " + reason + "\r\nContent-Type: " + type
                + "\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n";
        r.out.write(head.getBytes(StandardCharsets.ISO_8859_1));
        r.out.write(body);
        r.out.flush();
    }

    /** Query parameters, decoded by decode(). */
    static Map<String, String> query(String raw) {
        Map<String, String> map = new LinkedHashMap<>();
        if (raw == null) return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            map.put(decode(key), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
        return map;
    }

    /** %XX and raw bytes (as readLine() made them chars) together decode as UTF-8; "+" is a space. */
    private static String decode(String s) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '%' && i + 2 < s.length() && s.substring(i + 1, i + 3).matches("[0-9a-fA-F]{2}")) {
                bytes.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                i += 2;
            } else {
                bytes.write(c == '+' ? ' ' : c);
            }
        }
        return bytes.toString(StandardCharsets.UTF_8);
    }
}
