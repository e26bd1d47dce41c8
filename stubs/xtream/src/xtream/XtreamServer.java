/*
 * A stand-in for an Xtream Codes IPTV server, for development and the app's tests.
 *
 * It answers player_api.php (login, categories, streams, films, series, film and series details)
 * and serves every stream as a short generated WAV tone. Everything it answers is built from a
 * JSON data file read at start (see stubs/xtream/data.json). Rules: a wrong login gets auth 0 on
 * the plain login, 401 on any action and 403 on a stream; an account whose status isn't "Active"
 * signs in (auth 1, with its status) and sees the catalogue, but its streams get 403; films and
 * episodes must be asked for with their own extension, live channels with .ts or .m3u8 (the same
 * WAV bytes for both); an unknown id gets 404. Plain JDK, one file:
 *
 *   java stubs/xtream/src/xtream/XtreamServer.java PORT [stubs/xtream/data.json]
 *
 * Tests call XtreamServer.start(0, dataFile), read the port from server.getAddress().getPort()
 * and stop it with server.stop(0). It listens on 127.0.0.1 only.
 */
package xtream;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class XtreamServer {
    private final Map<String, Object> data;

    private XtreamServer(Map<String, Object> data) { this.data = data; }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: java XtreamServer.java PORT [data.json]");
            System.exit(2);
        }
        Path file = Path.of(args.length > 1 ? args[1] : "stubs/xtream/data.json");
        HttpServer server = start(Integer.parseInt(args[0]), file);
        System.out.println("Xtream stand-in on http://127.0.0.1:" + server.getAddress().getPort() + " (data " + file + ")");
    }

    /** Starts a server on 127.0.0.1:port (0 picks a free port) with the data in dataFile. */
    public static HttpServer start(int port, Path dataFile) throws IOException {
        Object parsed = new Json(Files.readString(dataFile, StandardCharsets.UTF_8)).parseAll();
        if (!(parsed instanceof Map)) throw new IOException(dataFile + ": the data must be a JSON object");
        XtreamServer x = new XtreamServer(obj(parsed));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newFixedThreadPool(8, r -> {
            Thread t = new Thread(r, "xtream-stub");
            t.setDaemon(true); // so a test JVM can exit after server.stop(0)
            return t;
        }));
        server.createContext("/", x::handle);
        server.start();
        return server;
    }

    // ── Requests ────────────────────────────────────────────────────────────

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String method = ex.getRequestMethod();
            if (!method.equals("GET") && !method.equals("HEAD")) {
                send(ex, 405, "text/plain", bytes("Method not allowed"));
                return;
            }
            String path = ex.getRequestURI().getPath();
            // Only player_api.php and the three stream paths are served; get.php playlists,
            // xmltv.php guides and /timeshift/ catch-up, which an Xtream Codes server also
            // answers, get 404 here.
            if (path.equals("/player_api.php")) api(ex, query(ex.getRequestURI().getRawQuery()));
            else if (path.matches("/(live|movie|series)/[^/]+/[^/]+/[^/]+")) stream(ex, path.substring(1).split("/"));
            else send(ex, 404, "text/plain", bytes("Not found"));
        } catch (IOException e) {
            // The client went away mid-answer (a player closing the connection); nothing to do.
        } catch (RuntimeException e) {
            e.printStackTrace();
            try { send(ex, 500, "text/plain", bytes("Server error")); } catch (IOException ignored) { }
        }
    }

    private void api(HttpExchange ex, Map<String, String> q) throws IOException {
        Map<String, Object> acct = account(q.get("username"), q.get("password"));
        String action = q.getOrDefault("action", "");
        if (action.isEmpty()) {
            // A wrong login is still HTTP 200, with auth 0, as such servers answer.
            json(ex, 200, acct == null ? map("user_info", map("auth", 0)) : login(ex, acct));
            return;
        }
        if (acct == null) {
            json(ex, 401, map("user_info", map("auth", 0)));
            return;
        }
        String cat = q.getOrDefault("category_id", "");
        Object answer;
        switch (action) {
            case "get_live_categories": answer = categories("live_categories"); break;
            case "get_vod_categories": answer = categories("vod_categories"); break;
            case "get_series_categories": answer = categories("series_categories"); break;
            case "get_live_streams": answer = liveStreams(cat); break;
            case "get_vod_streams": answer = vodStreams(cat); break;
            case "get_series": answer = seriesList(cat); break;
            case "get_vod_info": answer = vodInfo(q.getOrDefault("vod_id", "")); break;
            case "get_series_info": answer = seriesInfo(q.getOrDefault("series_id", "")); break;
            // Every other action, including get_short_epg and get_simple_data_table, gets an empty
            // list here, whereas an Xtream Codes server answers those two with programme guide
            // entries.
            default: answer = new ArrayList<>();
        }
        json(ex, 200, answer);
    }

    /** /live|movie|series/USER/PASS/ID.EXT: 403 for a refused login, 404 for an unknown item. */
    private void stream(HttpExchange ex, String[] parts) throws IOException {
        Map<String, Object> acct = account(parts[1], parts[2]);
        if (acct == null || !str(acct, "status").equals("Active")) {
            send(ex, 403, "text/plain", bytes("Forbidden"));
            return;
        }
        String file = parts[3];
        int dot = file.lastIndexOf('.');
        String id = dot < 0 ? file : file.substring(0, dot), ext = dot < 0 ? "" : file.substring(dot + 1);
        Map<String, Object> item = null;
        if (parts[0].equals("live")) {
            if (ext.equals("ts") || ext.equals("m3u8")) item = find("channels", id);
        } else if (parts[0].equals("movie")) {
            item = find("films", id);
        } else {
            for (Object s : list(data.get("series")))
                for (Object season : list(obj(s).get("seasons")))
                    for (Object e : list(season)) if (str(obj(e), "id").equals(id)) item = obj(e);
        }
        // Films and episodes must be asked for with their own container extension.
        if (item != null && !parts[0].equals("live") && !ext.equals(extension(item))) item = null;
        if (item == null) {
            send(ex, 404, "text/plain", bytes("Not found"));
            return;
        }
        long secs = Math.max(1, Math.min(600, num(item, "secs", num(data, "default_secs", 3))));
        byte[] wav = wav(secs, 300 + Math.floorMod(id.hashCode(), 8) * 50);
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        // A single "bytes=a-b", "bytes=a-" or "bytes=-n" range is honoured; anything else gets it all.
        Matcher m = Pattern.compile("bytes=(\\d*)-(\\d*)").matcher(String.valueOf(ex.getRequestHeaders().getFirst("Range")));
        if (m.matches() && !(m.group(1).isEmpty() && m.group(2).isEmpty())) {
            long n = wav.length, from, to;
            if (m.group(1).isEmpty()) { from = Math.max(0, n - Long.parseLong(m.group(2))); to = n - 1; }
            else { from = Long.parseLong(m.group(1)); to = m.group(2).isEmpty() ? n - 1 : Math.min(n - 1, Long.parseLong(m.group(2))); }
            if (from >= n || from > to) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + n);
                send(ex, 416, "text/plain", new byte[0]);
                return;
            }
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + n);
            byte[] part = new byte[(int) (to - from + 1)];
            System.arraycopy(wav, (int) from, part, 0, part.length);
            send(ex, 206, "audio/wav", part);
        } else {
            send(ex, 200, "audio/wav", wav);
        }
    }

    // ── Answers, built from the data ────────────────────────────────────────

    private Map<String, Object> login(HttpExchange ex, Map<String, Object> a) {
        Object exp = a.get("exp_date");
        // is_trial and active_cons are always "0" here, whatever streams are open, whereas an
        // Xtream Codes server reports the connections in use.
        Map<String, Object> user = map("username", str(a, "username"), "password", str(a, "password"),
                "message", "", "auth", 1, "status", str(a, "status"),
                "exp_date", exp == null ? null : str(a, "exp_date"), "is_trial", "0", "active_cons", "0",
                "created_at", str(a, "created_at"), "max_connections", str(a, "max_connections"),
                "allowed_output_formats", list(a.get("allowed_output_formats")));
        Instant now = Instant.now();
        Map<String, Object> server = map("url", "127.0.0.1", "port", String.valueOf(ex.getLocalAddress().getPort()),
                "https_port", "", "server_protocol", "http", "rtmp_port", "", "timezone", "UTC",
                "timestamp_now", now.getEpochSecond(),
                "time_now", DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneOffset.UTC).format(now));
        return map("user_info", user, "server_info", server);
    }

    private List<Object> categories(String key) {
        List<Object> out = new ArrayList<>();
        for (Object c : list(data.get(key)))
            out.add(map("category_id", str(obj(c), "id"), "category_name", str(obj(c), "name"), "parent_id", 0));
        return out;
    }

    private List<Object> liveStreams(String cat) {
        List<Object> out = new ArrayList<>();
        int num = 0; // the position in the whole list, so a category filter doesn't renumber
        for (Object o : list(data.get("channels"))) {
            Map<String, Object> c = obj(o);
            num++;
            if (!cat.isEmpty() && !str(c, "cat").equals(cat)) continue;
            // Channels here never offer catch-up or a guide: tv_archive and its duration are
            // always 0 and epg_channel_id is null, whereas an Xtream Codes server fills these for
            // archived, guided channels.
            out.add(map("num", num(c, "num", num), "name", str(c, "name"), "stream_type", "live",
                    "stream_id", num(c, "id", 0), "stream_icon", str(c, "icon"), "epg_channel_id", null,
                    "added", str(c, "added"), "category_id", str(c, "cat"), "custom_sid", "",
                    "tv_archive", 0, "direct_source", "", "tv_archive_duration", 0));
        }
        return out;
    }

    private List<Object> vodStreams(String cat) {
        List<Object> out = new ArrayList<>();
        int num = 0;
        for (Object o : list(data.get("films"))) {
            Map<String, Object> f = obj(o);
            num++;
            if (!cat.isEmpty() && !str(f, "cat").equals(cat)) continue;
            out.add(map("num", num, "name", str(f, "name"), "stream_type", "movie",
                    "stream_id", num(f, "id", 0), "stream_icon", str(f, "icon"), "rating", str(f, "rating"),
                    "rating_5based", rating5(f), "added", str(f, "added"), "category_id", str(f, "cat"),
                    "container_extension", extension(f), "custom_sid", "", "direct_source", ""));
        }
        return out;
    }

    private List<Object> seriesList(String cat) {
        List<Object> out = new ArrayList<>();
        int num = 0;
        for (Object o : list(data.get("series"))) {
            Map<String, Object> s = obj(o);
            num++;
            if (!cat.isEmpty() && !str(s, "cat").equals(cat)) continue;
            Map<String, Object> row = map("num", num);
            row.putAll(seriesFields(s));
            out.add(row);
        }
        return out;
    }

    private Map<String, Object> seriesFields(Map<String, Object> s) {
        return map("name", str(s, "name"), "series_id", num(s, "id", 0), "cover", str(s, "cover"),
                "plot", str(s, "plot"), "cast", str(s, "cast"), "director", str(s, "director"),
                "genre", str(s, "genre"), "releaseDate", str(s, "release"), "last_modified", str(s, "modified"),
                "rating", str(s, "rating"), "rating_5based", rating5(s), "backdrop_path", pictures(str(s, "cover")),
                "youtube_trailer", "", "episode_run_time", "", "category_id", str(s, "cat"));
    }

    private Map<String, Object> vodInfo(String id) {
        Map<String, Object> f = find("films", id);
        if (f == null) return map("info", new ArrayList<>(), "movie_data", new ArrayList<>());
        long secs = num(f, "secs", num(data, "default_secs", 3));
        Map<String, Object> info = map("name", str(f, "name"), "movie_image", str(f, "icon"),
                "backdrop_path", pictures(str(f, "icon")), "plot", str(f, "plot"), "cast", str(f, "cast"),
                "director", str(f, "director"), "genre", str(f, "genre"), "releasedate", str(f, "release"),
                "duration_secs", secs, "duration", String.format("%02d:%02d:%02d", secs / 3600, secs / 60 % 60, secs % 60),
                "rating", str(f, "rating"), "youtube_trailer", "", "tmdb_id", "");
        Map<String, Object> movie = map("stream_id", num(f, "id", 0), "name", str(f, "name"), "added", str(f, "added"),
                "category_id", str(f, "cat"), "container_extension", extension(f), "custom_sid", "", "direct_source", "");
        return map("info", info, "movie_data", movie);
    }

    private Map<String, Object> seriesInfo(String id) {
        Map<String, Object> s = find("series", id);
        if (s == null) return map("seasons", new ArrayList<>(), "info", new ArrayList<>(), "episodes", new ArrayList<>());
        List<Object> seasons = new ArrayList<>();
        Map<String, Object> episodes = new LinkedHashMap<>();
        int n = 0;
        for (Object season : list(s.get("seasons"))) {
            n++;
            List<Object> eps = new ArrayList<>();
            for (Object o : list(season)) {
                Map<String, Object> e = obj(o);
                long secs = num(e, "secs", num(data, "default_secs", 3));
                eps.add(map("id", str(e, "id"), "episode_num", eps.size() + 1, "title", str(e, "title"),
                        "container_extension", extension(e), "season", n, "custom_sid", "", "added", str(s, "modified"),
                        "direct_source", "", "info", map("plot", str(e, "plot"), "movie_image", str(e, "icon"),
                                "duration_secs", secs, "duration", String.format("00:%02d:%02d", secs / 60 % 60, secs % 60))));
            }
            seasons.add(map("season_number", n, "name", "Season " + n, "episode_count", eps.size(),
                    "cover", str(s, "cover"), "air_date", ""));
            episodes.put(String.valueOf(n), eps);
        }
        // PHP writes an empty array as [], so a series without episodes answers "episodes":[].
        return map("seasons", seasons, "info", seriesFields(s), "episodes", episodes.isEmpty() ? new ArrayList<>() : episodes);
    }

    // ── Data helpers ────────────────────────────────────────────────────────

    private Map<String, Object> account(String user, String pass) {
        if (user == null || pass == null) return null;
        for (Object o : list(data.get("accounts")))
            if (str(obj(o), "username").equals(user) && str(obj(o), "password").equals(pass)) return obj(o);
        return null;
    }

    private Map<String, Object> find(String key, String id) {
        for (Object o : list(data.get(key))) if (str(obj(o), "id").equals(id)) return obj(o);
        return null;
    }

    private static String extension(Map<String, Object> item) {
        String ext = str(item, "ext");
        return ext.isEmpty() ? "mp4" : ext;
    }

    private static double rating5(Map<String, Object> item) {
        Object r = item.get("rating");
        return r instanceof Number ? Math.round(((Number) r).doubleValue() * 5) / 10.0 : 0;
    }

    private static List<Object> pictures(String url) {
        List<Object> out = new ArrayList<>();
        if (!url.isEmpty()) out.add(url);
        return out;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> obj(Object o) { return o instanceof Map ? (Map<String, Object>) o : new LinkedHashMap<>(); }

    @SuppressWarnings("unchecked")
    private static List<Object> list(Object o) { return o instanceof List ? (List<Object>) o : new ArrayList<>(); }

    /** A field as text: "" when missing or null, whole numbers without a decimal point. */
    private static String str(Map<String, Object> m, String key) {
        Object v = m.get(key);
        if (v == null) return "";
        if (v instanceof Double && (Double) v == Math.rint((Double) v) && !((Double) v).isInfinite()) return String.valueOf(((Double) v).longValue());
        return v.toString();
    }

    private static long num(Map<String, Object> m, String key, long fallback) {
        Object v = m.get(key);
        if (v instanceof Number) return ((Number) v).longValue();
        try { return Long.parseLong(String.valueOf(v)); } catch (NumberFormatException e) { return fallback; }
    }

    /** A LinkedHashMap from key, value pairs, so the answers keep their field order. */
    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            q.putIfAbsent(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return q;
    }

    // ── Output ──────────────────────────────────────────────────────────────

    private static byte[] bytes(String s) { return s.getBytes(StandardCharsets.UTF_8); }

    private static void json(HttpExchange ex, int code, Object value) throws IOException {
        StringBuilder sb = new StringBuilder();
        Json.write(value, sb);
        send(ex, code, "application/json; charset=utf-8", bytes(sb.toString()));
    }

    /** HEAD gets the same status and headers as GET, with the length but no body. */
    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        if (ex.getRequestMethod().equals("HEAD")) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            ex.sendResponseHeaders(code, -1);
            return;
        }
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }

    /** A WAV file: PCM 16-bit mono at 8000 Hz, a sine tone of the given frequency, fading in and out. */
    static byte[] wav(long secs, int hz) {
        int rate = 8000, samples = (int) (rate * secs), dataLen = samples * 2;
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(44 + dataLen).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        b.put(bytes("RIFF")).putInt(36 + dataLen).put(bytes("WAVE"));
        b.put(bytes("fmt ")).putInt(16).putShort((short) 1).putShort((short) 1) // PCM, mono
                .putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16);
        b.put(bytes("data")).putInt(dataLen);
        for (int i = 0; i < samples; i++) {
            double fade = Math.min(1, Math.min(i, samples - i) / 400.0);
            b.putShort((short) (Math.sin(2 * Math.PI * hz * i / rate) * 8000 * fade));
        }
        return b.array();
    }

    // ── JSON ────────────────────────────────────────────────────────────────

    /** A small JSON reader (objects become LinkedHashMap, arrays ArrayList, numbers Long or Double) and writer. */
    static final class Json {
        private final String s;
        private int i;

        Json(String s) { this.s = s; }

        Object parseAll() throws IOException {
            Object v = value();
            skipSpace();
            if (i < s.length()) throw error("unexpected text after the value");
            return v;
        }

        private Object value() throws IOException {
            skipSpace();
            if (i >= s.length()) throw error("unexpected end");
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<>();
                i++;
                if (peek() == '}') { i++; return m; }
                do {
                    skipSpace();
                    if (peek() != '"') throw error("expected a string key");
                    String k = string();
                    if (peek() != ':') throw error("expected ':'");
                    i++;
                    m.put(k, value());
                } while (next(',', '}'));
                return m;
            }
            if (c == '[') {
                List<Object> a = new ArrayList<>();
                i++;
                if (peek() == ']') { i++; return a; }
                do a.add(value()); while (next(',', ']'));
                return a;
            }
            if (c == '"') return string();
            if (s.startsWith("true", i)) { i += 4; return Boolean.TRUE; }
            if (s.startsWith("false", i)) { i += 5; return Boolean.FALSE; }
            if (s.startsWith("null", i)) { i += 4; return null; }
            Matcher m = Pattern.compile("-?(0|[1-9]\\d*)(\\.\\d+)?([eE][+-]?\\d+)?").matcher(s).region(i, s.length());
            if (!m.lookingAt()) throw error("unexpected character '" + c + "'");
            i = m.end();
            if (m.group(2) == null && m.group(3) == null) {
                try { return Long.parseLong(m.group()); } catch (NumberFormatException big) { /* too long: a Double */ }
            }
            return Double.parseDouble(m.group());
        }

        /** After a member: true on the separator, false on the closing bracket. */
        private boolean next(char sep, char close) throws IOException {
            char c = peek();
            i++;
            if (c == sep) return true;
            if (c == close) return false;
            throw error("expected '" + sep + "' or '" + close + "'");
        }

        private String string() throws IOException {
            StringBuilder sb = new StringBuilder();
            i++; // the opening quote
            while (true) {
                if (i >= s.length()) throw error("unterminated string");
                char c = s.charAt(i++);
                if (c == '"') break;
                if (c < 0x20) throw error("control character in a string");
                if (c != '\\') { sb.append(c); continue; }
                if (i >= s.length()) throw error("unterminated string");
                char e = s.charAt(i++);
                switch (e) {
                    case '"': case '\\': case '/': sb.append(e); break;
                    case 'b': sb.append('\b'); break;
                    case 'f': sb.append('\f'); break;
                    case 'n': sb.append('\n'); break;
                    case 'r': sb.append('\r'); break;
                    case 't': sb.append('\t'); break;
                    case 'u':
                        if (i + 4 > s.length() || !s.substring(i, i + 4).matches("[0-9a-fA-F]{4}")) throw error("bad \\u escape");
                        sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
                        i += 4;
                        break;
                    default: throw error("bad escape \\" + e);
                }
            }
            skipSpace();
            return sb.toString();
        }

        private char peek() { skipSpace(); return i < s.length() ? s.charAt(i) : '\0'; }

        private void skipSpace() { while (i < s.length() && " \t\r\n".indexOf(s.charAt(i)) >= 0) i++; }

        private IOException error(String what) { return new IOException("JSON: " + what + " at offset " + i); }

        static void write(Object v, StringBuilder sb) {
            if (v == null) sb.append("null");
            else if (v instanceof String) quote((String) v, sb);
            else if (v instanceof Number || v instanceof Boolean) sb.append(v);
            else if (v instanceof Map) {
                sb.append('{');
                boolean first = true;
                for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                    if (!first) sb.append(',');
                    first = false;
                    quote(String.valueOf(e.getKey()), sb);
                    sb.append(':');
                    write(e.getValue(), sb);
                }
                sb.append('}');
            } else if (v instanceof List) {
                sb.append('[');
                boolean first = true;
                for (Object o : (List<?>) v) {
                    if (!first) sb.append(',');
                    first = false;
                    write(o, sb);
                }
                sb.append(']');
            } else quote(v.toString(), sb);
        }

        private static void quote(String s, StringBuilder sb) {
            sb.append('"');
            for (char c : s.toCharArray()) {
                if (c == '"' || c == '\\') sb.append('\\').append(c);
                else if (c == '\n') sb.append("\\n");
                else if (c == '\r') sb.append("\\r");
                else if (c == '\t') sb.append("\\t");
                else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
                else sb.append(c);
            }
            sb.append('"');
        }
    }
}
