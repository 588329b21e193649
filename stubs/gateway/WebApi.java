// Stand-in for a gateway's web server (part of the gateway stand-in program): /cgi-bin/*.cgi,
// /sp-cgi-bin/unreg.cgi, /admin/info.json, /cover/small.jpg and the recordings under /sdcard/, behind HTTP digest
// auth (MD5, qop=auth, realm "media") done by hand; /sdcard/ also takes Basic user:md5(user:media:password) as
// the downloader and the player send it. /description.xml (UPnP) needs no auth.
package gateway;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

class WebApi implements HttpHandler {
    private static final String REALM = "media";
    private static final Pattern PARAM = Pattern.compile("(\\w+)\\s*=\\s*(?:\"([^\"]*)\"|([^,\\s]*))");

    private final Gateway g;
    private final Set<String> nonces = ConcurrentHashMap.newKeySet();
    private final SecureRandom random = new SecureRandom();
    private final String opaque = hex(16);

    WebApi(Gateway g) {
        this.g = g;
    }

    @Override
    public void handle(HttpExchange x) throws IOException {
        try {
            String method = x.getRequestMethod();
            String path = x.getRequestURI().getPath();
            String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (path.equals("/description.xml")) {
                reply(x, 200, "text/xml", g.description().getBytes(StandardCharsets.UTF_8));
                return;
            }
            if (!authorized(x, method, path)) {
                String nonce = hex(16);
                nonces.add(nonce);
                x.getResponseHeaders().add("WWW-Authenticate", "Digest realm=\"" + REALM + "\", qop=\"auth\", nonce=\""
                        + nonce + "\", opaque=\"" + opaque + "\", algorithm=MD5");
                reply(x, 401, "text/plain", "401 Unauthorized".getBytes(StandardCharsets.UTF_8));
                return;
            }
            synchronized (g.requests) {
                g.requests.add(method + " " + path + (body.isEmpty() ? "" : " " + body));
            }
            if (GatewayStandIn.verbose)
                System.out.println(g.did + " http " + method + " " + path + " " + body);
            JSONObject json = null;
            byte[] data = null;
            String type = "application/json";
            if (path.startsWith("/cgi-bin/")) {
                json = g.cgi(path.substring("/cgi-bin/".length()), body.trim().isEmpty() ? new JSONObject() : new JSONObject(body));
            } else if (path.equals("/sp-cgi-bin/unreg.cgi")) {
                json = g.unreg(body.trim().isEmpty() ? new JSONObject() : new JSONObject(body));
            } else if (path.equals("/admin/info.json")) {
                json = g.info();
            } else if (path.equals("/cover/small.jpg")) {
                data = g.cover();
                type = "image/jpeg";
            } else if (path.startsWith("/sdcard/")) {
                data = g.file(path);
                type = path.endsWith(".jpg") ? "image/jpeg" : "video/mp4";
            }
            if (json != null)
                data = json.toString().getBytes(StandardCharsets.UTF_8);
            if (data == null)
                reply(x, 404, "text/plain", "404 Not Found".getBytes(StandardCharsets.UTF_8));
            else if (path.startsWith("/sdcard/"))
                file(x, type, data);
            else
                reply(x, 200, type, data);
        } catch (JSONException e) {
            reply(x, 400, "text/plain", "400 Bad Request".getBytes(StandardCharsets.UTF_8));
        } finally {
            x.close();
        }
    }

    private boolean authorized(HttpExchange x, String method, String path) {
        String h = x.getRequestHeaders().getFirst("Authorization");
        if (h == null)
            return false;
        boolean unreg = path.startsWith("/sp-cgi-bin/");
        if (h.startsWith("Basic ")) {
            if (!path.startsWith("/sdcard/"))
                return false;
            String[] up = new String(Base64.getDecoder().decode(h.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
            return up.length == 2 && g.passwords(up[0], false).contains(up[1]);
        }
        if (!h.startsWith("Digest "))
            return false;
        Map<String, String> a = new HashMap<>();
        Matcher m = PARAM.matcher(h.substring(7));
        while (m.find())
            a.put(m.group(1).toLowerCase(), m.group(2) != null ? m.group(2) : m.group(3));
        String user = a.get("username"), nonce = a.get("nonce");
        if (user == null || nonce == null || !nonces.contains(nonce) || !REALM.equals(a.get("realm")))
            return false;
        String ha2 = Gateway.md5(method + ":" + a.get("uri"));
        for (String password : g.passwords(user, unreg)) {
            String ha1 = Gateway.md5(user + ":" + REALM + ":" + password);
            String expected = a.containsKey("qop")
                    ? Gateway.md5(ha1 + ":" + nonce + ":" + a.get("nc") + ":" + a.get("cnonce") + ":" + a.get("qop") + ":" + ha2)
                    : Gateway.md5(ha1 + ":" + nonce + ":" + ha2);
            if (expected.equals(a.get("response")))
                return true;
        }
        return false;
    }

    // Files answer ranges ("bytes=a-" or "bytes=a-b") so a download or a seek can resume.
    private static void file(HttpExchange x, String type, byte[] data) throws IOException {
        String range = x.getRequestHeaders().getFirst("Range");
        int from = 0, to = data.length - 1, code = 200;
        if (range != null && range.startsWith("bytes=") && data.length > 0) {
            String[] r = range.substring(6).split("-", 2);
            from = Math.min(Integer.parseInt(r[0].trim()), data.length - 1);
            if (r.length > 1 && !r[1].trim().isEmpty())
                to = Math.min(Integer.parseInt(r[1].trim()), data.length - 1);
            code = 206;
            x.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
        }
        x.getResponseHeaders().add("Accept-Ranges", "bytes");
        byte[] part = data.length == 0 ? data : Arrays.copyOfRange(data, from, to + 1);
        reply(x, code, type, part);
    }

    private static void reply(HttpExchange x, int code, String type, byte[] data) throws IOException {
        x.getResponseHeaders().add("Content-Type", type);
        if (x.getRequestMethod().equals("HEAD") || data.length == 0) {
            if (x.getRequestMethod().equals("HEAD"))
                x.getResponseHeaders().add("Content-Length", String.valueOf(data.length));
            x.sendResponseHeaders(code, -1);
            return;
        }
        x.sendResponseHeaders(code, data.length);
        try (OutputStream out = x.getResponseBody()) {
            out.write(data);
        }
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte v : b)
            s.append(String.format("%02x", v & 0xFF));
        return s.toString();
    }
}
