package com.ucweb.union.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.URLStreamHandler;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

/**
 * Stand-in for the ad network's servers (mediation and ad config, ad slots, images, trackers and
 * log collectors): one HTTP server on a loopback port. Every http and https URL of this JVM is
 * routed to it by path (hosts ending in ".invalid" stay unknown), so main code keeps its own URLs. It answers each endpoint from the
 * request and from what a test configured, and keeps every request it got.
 */
public final class StubServer {

    /** A request as the stand-in received it. */
    public static final class Received {
        public final String method;
        public final String path;
        public final Map<String, String> query;
        public final byte[] body;

        Received(final String method, final String path,
                final Map<String, String> query, final byte[] body) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.body = body;
        }

        public String bodyText() {
            return new String(body, java.nio.charset.StandardCharsets.UTF_8);
        }
    }

    private static StubServer instance;

    public final int port;
    public final List<Received> received = new CopyOnWriteArrayList<>();
    /** Status codes forced by a test for a path, e.g. 500 for "/index.php". */
    public final Map<String, Integer> failures = new ConcurrentHashMap<>();
    /** Mediation config per pub: the advertisers array of sdk_params. */
    public final Map<String, JSONArray> mediation = new ConcurrentHashMap<>();
    /** GP tracker config per pub key (state, preload, preload_config); answered with code 0. */
    public final Map<String, JSONObject> gpTracker = new ConcurrentHashMap<>();
    /** Campaign list per pub_key: objects with package and click_url. */
    public final Map<String, JSONArray> campaigns = new ConcurrentHashMap<>();
    /** The own network's config (service UnionService): its sdk_params, or null for ret_code 0. */
    public volatile JSONObject union;
    /** Ads of the slot server per adtype (banner, native, half_screen). */
    public final Map<String, JSONArray> slots = new ConcurrentHashMap<>();

    private final HttpServer server;

    private StubServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        port = server.getAddress().getPort();
    }

    /** Starts the stand-in once per JVM and routes every http and https URL to it. */
    public static synchronized StubServer start() throws IOException {
        if (instance == null) {
            instance = new StubServer();
            // https URLs are served as plain http on this loopback port, so no TLS handshake or
            // certificate check takes place, as it would with a real https host.
            final URL base = new URL("http", "127.0.0.1", instance.port, "/");
            URL.setURLStreamHandlerFactory(protocol ->
                    "http".equals(protocol) || "https".equals(protocol) ? new URLStreamHandler() {
                        @Override
                        protected URLConnection openConnection(final URL u) throws IOException {
                            // ".invalid" names never resolve: such a connection fails on connect
                            // with UnknownHostException, as an unknown host does.
                            return u.getHost().endsWith(".invalid")
                                    ? new URL(base, u.getFile()).openConnection(new Proxy(Proxy.Type.HTTP,
                                            InetSocketAddress.createUnresolved(u.getHost(), 80)))
                                    : new URL(base, u.getFile()).openConnection();
                        }

                        @Override
                        protected URLConnection openConnection(final URL u, final Proxy p) throws IOException {
                            // The caller's proxy is ignored, where the standard handler would
                            // connect through it.
                            return openConnection(u);
                        }
                    } : null);
        }
        return instance;
    }

    /** Forgets what was received and configured. */
    public void reset() {
        received.clear();
        failures.clear();
        mediation.clear();
        gpTracker.clear();
        campaigns.clear();
        union = null;
        slots.clear();
    }

    /** The requests received on a path, oldest first. */
    public List<Received> received(final String path) {
        final List<Received> result = new CopyOnWriteArrayList<>();
        for (final Received r : received) {
            if (r.path.equals(path)) { result.add(r); }
        }
        return result;
    }

    private void handle(final HttpExchange exchange) throws IOException {
        final Received r = new Received(exchange.getRequestMethod(),
                exchange.getRequestURI().getPath(),
                parseQuery(exchange.getRequestURI().getRawQuery()),
                readAll(exchange.getRequestBody()));
        received.add(r);
        final Integer failure = failures.get(r.path);
        try {
            if (failure != null) {
                send(exchange, failure, "text/plain", ("error " + failure).getBytes());
            } else if (r.path.equals("/index.php") && "MediationService".equals(r.query.get("service"))) {
                send(exchange, 200, "application/json", mediationConfig(r.query.get("pub")));
            } else if (r.path.equals("/gptracker/v1/fetch_config")) {
                final JSONObject config = gpTracker.get(new JSONObject(r.bodyText()).optString("pub"));
                send(exchange, 200, "application/json", (config == null ? new JSONObject().put("code", 1)
                        : new JSONObject(config.toString()).put("code", 0)).toString().getBytes("UTF-8"));
            } else if (r.path.equals("/CampaignApiService/index.php")) {
                final JSONArray list = campaigns.get(r.query.get("pub_key"));
                send(exchange, 200, "application/json", (list == null ? new JSONObject().put("retcode", 404)
                        : new JSONObject().put("retcode", 200).put("count", list.length()).put("campaigns", list))
                        .toString().getBytes("UTF-8"));
            } else if (r.path.equals("/click")) {
                // A campaign link: "hops" more relative redirects through itself, then the store URL
                // for package "id" with "ref" as its referrer.
                final int hops = Integer.parseInt(r.query.getOrDefault("hops", "0"));
                final String id = URLEncoder.encode(r.query.get("id"), "UTF-8");
                final String ref = URLEncoder.encode(r.query.get("ref"), "UTF-8");
                exchange.getResponseHeaders().set("Location", hops > 0
                        ? "/click?hops=" + (hops - 1) + "&id=" + id + "&ref=" + ref
                        : "https://play.google.com/store/apps/details?id=" + id + "&referrer=" + ref);
                send(exchange, 302, "text/plain", new byte[0]);
            } else if (r.path.equals("/index.php") && "UnionService".equals(r.query.get("service"))) {
                send(exchange, 200, "application/json", unionConfig(exchange));
            } else if (r.path.endsWith("/index.php") && r.query.containsKey("adtype")) {
                send(exchange, 200, "application/json", slotAds(r.query));
            } else if (r.path.startsWith("/img/")) {
                final boolean gif = r.path.endsWith(".gif");
                send(exchange, 200, gif ? "image/gif" : "image/png", image(gif ? "gif" : "png"));
            } else if (r.path.equals("/collect") && r.method.equals("POST")) {
                send(exchange, 200, "text/plain", "retcode=0".getBytes());
            } else if (r.path.equals("/log/client.log") && r.method.equals("POST")) {
                send(exchange, 200, "text/plain", new byte[0]);
            } else {
                send(exchange, 404, "text/plain", "not found".getBytes());
            }
        } catch (final Exception e) {
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes());
        }
    }

    private byte[] mediationConfig(final String pub) throws Exception {
        final JSONArray advertisers = mediation.get(pub);
        final JSONObject json = new JSONObject();
        if (advertisers == null) {
            json.put("ret_code", 0);
        } else {
            json.put("ret_code", 1);
            json.put("sdk_params", new JSONObject().put("pub", pub).put("advertisers", advertisers));
        }
        return json.toString().getBytes("UTF-8");
    }

    private byte[] unionConfig(final HttpExchange exchange) throws Exception {
        final JSONObject json = new JSONObject();
        if (union == null) {
            json.put("ret_code", 0);
        } else {
            final JSONObject params = new JSONObject(union.toString());
            if (!params.has("remote_ip")) {
                params.put("remote_ip", exchange.getRemoteAddress().getAddress().getHostAddress());
            }
            json.put("ret_code", 1).put("sdk_params", params);
        }
        return json.toString().getBytes("UTF-8");
    }

    /** The configured ads of the adtype asked, at most req_num of them. */
    private byte[] slotAds(final Map<String, String> query) throws Exception {
        final JSONArray ads = slots.get(query.get("adtype"));
        final JSONArray answer = new JSONArray();
        final int max = query.containsKey("req_num") ? Integer.parseInt(query.get("req_num")) : Integer.MAX_VALUE;
        for (int i = 0; ads != null && i < ads.length() && i < max; i++) {
            answer.put(ads.get(i));
        }
        return answer.toString().getBytes("UTF-8");
    }

    /** A small generated image, PNG or GIF. */
    static byte[] image(final String format) throws IOException {
        final BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < 8; i++) {
            image.setRGB(i, i, 0xff0000);
        }
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, format, out);
        return out.toByteArray();
    }

    static void send(final HttpExchange exchange, final int code, final String type,
            final byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(body);
        }
    }

    static Map<String, String> parseQuery(final String raw) throws IOException {
        final Map<String, String> query = new HashMap<>();
        if (raw == null) { return query; }
        for (final String pair : raw.split("&")) {
            final int eq = pair.indexOf('=');
            final String key = eq < 0 ? pair : pair.substring(0, eq);
            final String value = eq < 0 ? "" : pair.substring(eq + 1);
            query.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
        return query;
    }

    static byte[] readAll(final InputStream in) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final byte[] chunk = new byte[8192];
        for (int n; (n = in.read(chunk)) != -1; ) {
            out.write(chunk, 0, n);
        }
        return out.toByteArray();
    }
}
