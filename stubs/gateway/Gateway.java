// Stand-in for one eBEE gateway device (part of the gateway stand-in program): holds its state from the seed
// (lights, groups, scenes, alarms, config, password, recordings), answers the command socket as SocketConnect
// frames it, pushes the events that follow on the event socket, and keeps what the mic port receives.
package gateway;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Simulates one gateway device: the constructor deep-copies a JSON seed into live state and opens
 * an HTTP server plus four listening sockets on consecutive local ports, each accepted socket
 * handed to its handler through GatewayStandIn.thread. Command lines go through command and
 * answer, which change lights, groups, scenes, alarms, pairing and OTA state under this object's
 * monitor and queue events. A single event thread drains that queue to every open event socket.
 * Pairing and OTA progress run as timer tasks that carry a run number, so tasks left from a
 * stopped or restarted run return without effect. The HTTP side reaches the same state through the
 * synchronized cgi, info, unreg and file methods, and state() hands out a deep copy for
 * inspection.
 */
class Gateway {
    /** Events leave one per write, this far apart, so the app's single read buffer is not overwritten. */
    static final int EVENT_GAP_MS = 300;
    /**
     * Used both for a line that is not JSON and for an unknown "c" name, so the app cannot tell
     * these two cases apart.
     */
    private static final String NOT_FOUND = "{\"err\":1,\"m\":\"CMD_NOT_FOUND\"}";
    /**
     * Counts every group of the gateway, whereas MAX_SCENES counts scenes per dest and MAX_ALARMS
     * counts alarms per target node or group.
     */
    private static final int MAX_GROUPS = 16;
    private static final int MAX_SCENES = 16;
    private static final int MAX_ALARMS = 8;
    /**
     * Index i matches bit i of an alarm's week mask, so bit 0 is Sun: a week of 65 (bits 0 and 6)
     * lists "Sun,Sat".
     */
    private static final String[] DAYS = {"Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat"};

    /**
     * Supplies the bind host and the timer that runs the pairing and OTA tasks.
     */
    final GatewayStandIn owner;
    /**
     * Kept whole so that clean.cgi can restore config from it later.
     */
    private final JSONObject seed;
    final String did, friendlyName, mac;
    /**
     * These are package-visible and also written under the lock in cgi, so volatile makes those
     * writes visible to threads that read them without the lock.
     */
    volatile boolean online, lan;
    /** In set-up mode: the BSSID of the device's own access point (its SSID is the friendly name); else null. */
    volatile String ap;
    private String password;
    /**
     * phones is keyed by the m_uuid that info.cgi records and unreg removes.
     */
    private final JSONObject info, sta, phones = new JSONObject();
    private JSONObject config;
    /**
     * An empty string means no firmware update is offered; ota.cgi clears it after applying one.
     */
    private String fwUpdate;
    private final String wanIp;
    private final JSONArray wifiScan, otaCodes;
    /**
     * Lights in pairable stay out of nodes until pairAdd moves them across; kickout puts them
     * back.
     */
    private final List<JSONObject> nodes = new ArrayList<>(), pairable = new ArrayList<>(),
            scenes = new ArrayList<>(), files = new ArrayList<>();
    /**
     * groups is keyed by idx, and the app addresses a group as 1000 + idx. alarms is keyed by aid
     * and groupAlarms by gaid. TreeMap keeps every list in ascending id order.
     */
    private final TreeMap<Integer, JSONObject> groups = new TreeMap<>(), alarms = new TreeMap<>(),
            groupAlarms = new TreeMap<>();
    /**
     * pairRun and otaRun are generation counters: each start, rescan, stop or cancel bumps them,
     * so timer tasks holding an older number do nothing. otaCode -1 means no update is running.
     */
    private boolean pairMode;
    private int pairRun, otaRun, otaCode = -1;
    /**
     * The rows found so far in the current scan; each pairNode event carries a copy of the whole
     * list.
     */
    private JSONArray found = new JSONArray();

    /**
     * Collects every byte received on the mic port; writers lock on the stream itself.
     */
    final ByteArrayOutputStream mic = new ByteArrayOutputStream();
    final List<String> commands = new ArrayList<>(), requests = new ArrayList<>();
    /**
     * Unbounded, so offer never drops an event; sendEvents is the only consumer.
     */
    final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<>();
    /**
     * Copy-on-write lists let sendEvents and close iterate while socket threads add and remove
     * entries.
     */
    private final List<OutputStream> listeners = new CopyOnWriteArrayList<>();
    /**
     * Keyed by the port the device itself uses (5050, 5051, 5052, 43794), which port() maps to the
     * local port.
     */
    private final Map<Integer, ServerSocket> servers = new TreeMap<>();
    private final List<Socket> clients = new CopyOnWriteArrayList<>();
    private final HttpServer http;
    private final ExecutorService httpThreads = Executors.newCachedThreadPool(GatewayStandIn::daemon);
    private final Thread eventThread;

    /** Its ports are fixed, from base on: HTTP, then 5050, 5051, 5052 and 43794, so each run is alike. */
    Gateway(GatewayStandIn owner, JSONObject seed, int base) throws IOException, JSONException {
        // did, password, friendlyName, mac and info are required: getString and getJSONObject
        // throw JSONException when they are missing, while every other seed key has a default.
        this.owner = owner;
        this.seed = seed;
        did = seed.getString("did");
        password = seed.getString("password");
        friendlyName = seed.getString("friendlyName");
        mac = seed.getString("mac");
        online = seed.optBoolean("online", true);
        lan = seed.optBoolean("lan", true);
        ap = seed.optString("ap", null);
        // copy parses the seed's text afresh, so later changes never reach the seed, which
        // clean.cgi still reads.
        info = copy(seed.getJSONObject("info"));
        // The top-level mac and did overwrite any MAC or DID already in the seed's info.
        info.put("MAC", mac);
        info.put("DID", did);
        config = copy(seed.getJSONObject("config"));
        // A seed without staInfo starts as connected.
        sta = copy(seed.optJSONObject("staInfo") != null ? seed.getJSONObject("staInfo") : new JSONObject().put("state", "connect"));
        fwUpdate = seed.optString("fwUpdate", "");
        wanIp = seed.optString("wanIp", "192.168.1.2");
        wifiScan = array(seed, "wifiScan");
        otaCodes = array(seed, "otaCodes");
        JSONArray a = array(seed, "nodes");
        // newNode fills in defaults for every field the seed leaves out.
        for (int i = 0; i < a.length(); i++)
            nodes.add(newNode(a.getJSONObject(i)));
        a = array(seed, "pairable");
        for (int i = 0; i < a.length(); i++)
            pairable.add(copy(a.getJSONObject(i)));
        a = array(seed, "groups");
        for (int i = 0; i < a.length(); i++) {
            // Seed groups keep their own idx and member list; their colour fields start from
            // newGroup's defaults.
            JSONObject gr = newGroup(a.getJSONObject(i).getInt("idx"), a.getJSONObject(i).getString("name"));
            gr.put("members", copy(a.getJSONObject(i).getJSONArray("members")));
            groups.put(gr.getInt("idx"), gr);
        }
        a = array(seed, "scenes");
        for (int i = 0; i < a.length(); i++)
            scenes.add(copy(a.getJSONObject(i)));
        a = array(seed, "alarms");
        // A duplicate aid in the seed replaces the earlier alarm; group alarms below behave the
        // same way with gaid.
        for (int i = 0; i < a.length(); i++)
            alarms.put(a.getJSONObject(i).getInt("aid"), copy(a.getJSONObject(i)));
        a = array(seed, "groupAlarms");
        for (int i = 0; i < a.length(); i++)
            groupAlarms.put(a.getJSONObject(i).getInt("gaid"), copy(a.getJSONObject(i)));
        a = array(seed, "files");
        // Paths are built from today's date at construction, so daysAgo stays relative to the run.
        for (int i = 0; i < a.length(); i++)
            files.add(newFile(a.getJSONObject(i)));

        InetAddress bind = InetAddress.getByName(owner.host);
        // The HTTP server takes the base port itself, with a backlog of 50.
        http = HttpServer.create(new InetSocketAddress(bind, base), 50);
        http.createContext("/", new WebApi(this));
        http.setExecutor(httpThreads);
        http.start();
        // The first argument is the device's port, used as the key in servers, and the second is
        // the local one, so base + 1 to base + 4 stand for 5050, 5051, 5052 and 43794.
        serve(5050, base + 1, this::eventSocket);
        serve(5051, base + 2, this::commandSocket);
        serve(5052, base + 3, this::micSocket);
        serve(43794, base + 4, s -> new Rtsp(this, s).run());
        // Started after all listeners exist; it runs until close interrupts it.
        eventThread = GatewayStandIn.thread(this::sendEvents);
    }

    /**
     * Closing each server socket makes its accept throw, which ends that accept loop; closing the
     * clients ends the reads in their handlers.
     */
    void close() {
        http.stop(0);
        httpThreads.shutdownNow();
        eventThread.interrupt();
        for (ServerSocket s : servers.values())
            GatewayStandIn.close(s);
        for (Socket s : clients)
            GatewayStandIn.close(s);
    }

    /**
     * Maps a device port to the local one: 80 is the HTTP server and an unknown port gives 0.
     */
    int port(int remote) {
        if (remote == 80)
            return http.getAddress().getPort();
        ServerSocket s = servers.get(remote);
        return s == null ? 0 : s.getLocalPort();
    }

    /**
     * With base 8000, for example, this gives "80=8000 5050=8001 5051=8002 5052=8003 43794=8004".
     */
    String portLine() {
        return "80=" + port(80) + " 5050=" + port(5050) + " 5051=" + port(5051) + " 5052=" + port(5052)
                + " 43794=" + port(43794);
    }

    /** The user name is the friendly name up to the first '_'. */
    String prefix() {
        // "Cam_A1" gives "Cam"; a name without '_' is returned whole.
        return friendlyName.split("_")[0];
    }

    /** "<user> <password>" from the directory's CONNECT line; the user is not checked. */
    synchronized boolean credentials(String rest) {
        // First it checks for the exact prefix user. Otherwise everything after the first space is
        // compared, so "x secret" passes when the password is "secret".
        if (rest.startsWith(prefix() + " "))
            return rest.substring(prefix().length() + 1).equals(password);
        int space = rest.indexOf(' ');
        return space >= 0 && rest.substring(space + 1).equals(password);
    }

    /**
     * The passwords the HTTP server takes from a user: the gateway's own user (the friendly-name prefix, also
     * with '_' for ' ') with the password or md5(user:media:password); on /sp-cgi-bin/ only prefix_<MAC tail>
     * with md5(prefix:DID:MAC).
     */
    synchronized List<String> passwords(String user, boolean unreg) {
        // An empty list means no password is accepted for that user.
        List<String> list = new ArrayList<>();
        if (unreg) {
            // mac must have at least 12 characters, or substring throws. With prefix "Cam" and mac
            // "AABBCCDDEEFF", only user "Cam_DDEEFF" is accepted.
            if (user.equals(prefix() + "_" + mac.substring(6, 12)))
                list.add(md5(prefix() + ":" + did + ":" + mac));
        } else if (user.equals(prefix()) || user.equals(prefix().replace(' ', '_'))) {
            // Both the plain password and its digest are accepted, and a password change via
            // setpwd.cgi takes effect here at once.
            list.add(password);
            list.add(md5(user + ":media:" + password));
        }
        return list;
    }

    // ---- sockets ----

    private void serve(int remote, int port, Consumer<Socket> handler) throws IOException {
        // Bound to owner.host and not to every interface.
        ServerSocket ss = new ServerSocket(port, 50, InetAddress.getByName(owner.host));
        servers.put(remote, ss);
        GatewayStandIn.thread(() -> {
            // The loop ends when accept throws, as it does after close shuts the server socket.
            while (!ss.isClosed()) {
                try {
                    Socket s = ss.accept();
                    // Tracking the socket lets close end live connections; finally unregisters and
                    // closes the socket however the handler ends.
                    clients.add(s);
                    GatewayStandIn.thread(() -> {
                        try {
                            handler.accept(s);
                        } finally {
                            clients.remove(s);
                            GatewayStandIn.close(s);
                        }
                    });
                } catch (IOException e) {
                    return;
                }
            }
        });
    }

    // One command a line; each gets one reply, written at once in one piece, ending in \r\n.
    private void commandSocket(Socket s) {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            OutputStream out = s.getOutputStream();
            String line;
            // readLine drops the line ending; blank lines get no reply, so replies match non-blank
            // lines one for one.
            while ((line = in.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty())
                    continue;
                // command is synchronized on this gateway, so commands arriving on several sockets
                // are answered one at a time.
                String reply = command(line);
                if (GatewayStandIn.verbose)
                    System.out.println(did + " < " + line + "\n" + did + " > " + reply);
                out.write((reply + "\r\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
        } catch (IOException e) {
            // closed
        }
    }

    /**
     * The stream is registered before reading, so any event sent after the connection reaches it;
     * read gives -1 when the app closes, and the stream is then unregistered.
     */
    private void eventSocket(Socket s) {
        try {
            OutputStream out = s.getOutputStream();
            listeners.add(out);
            InputStream in = s.getInputStream();
            while (in.read() != -1) {
                // the app never writes here; this only waits for the close
            }
            listeners.remove(out);
        } catch (IOException e) {
            // closed
        }
    }

    private void micSocket(Socket s) {
        try {
            InputStream in = s.getInputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) != -1) {
                synchronized (mic) {
                    mic.write(buf, 0, n);
                }
            }
        } catch (IOException e) {
            // closed
        }
    }

    private void sendEvents() {
        try {
            while (true) {
                // take blocks until an event arrives; the interrupt from close ends the loop
                // through InterruptedException.
                String e = events.take();
                if (GatewayStandIn.verbose)
                    System.out.println(did + " event " + e);
                byte[] b = (e + "\r\n").getBytes(StandardCharsets.UTF_8);
                // An event taken while no socket is listening is consumed and never resent.
                for (OutputStream out : listeners) {
                    try {
                        out.write(b);
                        out.flush();
                    } catch (IOException x) {
                        // A stream that fails to write is dropped, so one dead client does not
                        // hold back the others.
                        listeners.remove(out);
                    }
                }
                // The gap follows every event, including those no one received.
                Thread.sleep(EVENT_GAP_MS);
            }
        } catch (InterruptedException e) {
            // stopped
        }
    }

    /**
     * An empty array sends nothing, so a command that changed no online light emits no listChg or
     * valChg; a null payload gives an event without "d".
     */
    private void event(String name, Object d) throws JSONException {
        if (d instanceof JSONArray && ((JSONArray) d).length() == 0)
            return;
        JSONObject e = new JSONObject().put("e", name);
        if (d != null)
            e.put("d", d);
        events.offer(e.toString());
    }

    /**
     * Carries its text under "m" rather than "d".
     */
    private void message(String name, String m) throws JSONException {
        events.offer(new JSONObject().put("e", name).put("m", m).toString());
    }

    // ---- command socket ----

    synchronized String command(String line) {
        // commands has its own monitor, so code that reads it while locking only the list need not
        // hold this gateway's lock.
        synchronized (commands) {
            commands.add(line);
        }
        JSONObject c;
        try {
            c = new JSONObject(line);
        } catch (JSONException e) {
            return NOT_FOUND;
        }
        try {
            // A missing "c" gives "", which falls to default and so returns NOT_FOUND. A missing
            // or wrongly typed parameter throws JSONException and becomes PARAM_ERROR, but changes
            // made before the throw remain.
            JSONObject reply = answer(c.optString("c"), c);
            return reply == null ? NOT_FOUND : reply.toString();
        } catch (JSONException e) {
            return "{\"err\":1,\"m\":\"PARAM_ERROR\"}";
        }
    }

    /**
     * Each case returns an "err" object (0 for success) or null for an unknown name.
     */
    private JSONObject answer(String name, JSONObject c) throws JSONException {
        switch (name) {
            case "list": {
                JSONArray rows = new JSONArray();
                // mtype 1 lists the members of group mid (1003 or 3 both name idx 3); any other
                // mtype lists every node, including non-lights.
                if (c.optInt("mtype") == 1) {
                    JSONObject gr = group(c.getInt("mid"));
                    if (gr == null)
                        return err(3);
                    for (JSONObject n : members(gr))
                        rows.put(listRow(n));
                } else {
                    for (JSONObject n : nodes)
                        rows.put(listRow(n));
                }
                return ok().put("d", rows);
            }
            case "nodeGet": {
                JSONObject n = node(c.getInt("dest"));
                if (n == null)
                    return err(3);
                // Brightness shows as 0 while the light is off, and otaCode is written as two hex
                // digits, so 4 becomes "0x04".
                return ok().put("d", new JSONArray().put(n.getString("name")).put(n.getBoolean("on") ? n.getInt("bri") : 0)
                        .put(n.getInt("mode")).put(n.getInt("r")).put(n.getInt("g")).put(n.getInt("b")).put(n.getInt("ct"))
                        .put(0).put(n.getInt("pMode")).put(n.getInt("cycle")).put(0).put(n.getString("fw"))
                        .put(String.format("0x%02X", n.getInt("otaCode"))).put(n.getString("chip")).put(n.getString("sType"))
                        .put(n.getString("mac")));
            }
            case "nodeSetPOW":
            case "nodeSetLUX":
            case "nodeSetCT":
            case "nodeSetRGB":
            case "nodeSetPattern":
                return set(name, c);
            case "nodeSet": {
                JSONObject n = node(c.getInt("dest"));
                if (n == null)
                    return err(3);
                // A missing "n" throws after the node was found, which gives PARAM_ERROR with no
                // change made.
                n.put("name", c.getString("n"));
                event("nodeChg", new JSONArray().put(n.getInt("mid")).put(n.getString("name")));
                return ok();
            }
            case "nodeSetShow":
                // a light still waiting to be paired is named by its MAC (it blinks to show itself)
                if (c.has("mac"))
                    return pairable.stream().anyMatch(p -> p.optString("mac").equalsIgnoreCase(c.optString("mac"))) ? ok() : err(3);
                // A single node counts even if it is not a light; for a group or all lights, an
                // empty target list gives err 3.
                return targets(c.getInt("dest")).isEmpty() ? err(3) : ok();
            case "otaRenewInfo":
                return targets(c.getInt("dest")).isEmpty() ? err(3) : ok();
            case "nodeSetWMode": {
                JSONObject n = node(c.getInt("dest"));
                if (n == null)
                    return err(3);
                // The first value becomes wMode and the whole array is kept as wModeParams.
                n.put("wMode", c.getJSONArray("d").getInt(0));
                n.put("wModeParams", c.getJSONArray("d"));
                event("nodeChg", new JSONArray().put(n.getInt("mid")).put(""));
                return ok();
            }
            case "nodeSetRemoteKeyGroup":
            case "nodeSetMotionSensor": {
                JSONObject n = node(c.getInt("dest"));
                if (n == null)
                    return err(3);
                JSONArray d = c.getJSONArray("d");
                String key = name.equals("nodeSetRemoteKeyGroup") ? "keys" : "motion";
                JSONArray kept = new JSONArray();
                // The stored array fixes the length: 4 keys or 13 motion values by default. Extra
                // values in d are dropped, while too few make getInt throw, giving PARAM_ERROR.
                for (int i = 0; i < n.getJSONArray(key).length(); i++)
                    kept.put(d.getInt(i));
                n.put(key, kept);
                return ok();
            }
            case "nodeGetRemoteKeyGroup":
            case "nodeGetMotionSensor": {
                JSONObject n = node(c.getInt("dest"));
                if (n == null)
                    return err(3);
                return ok().put("d", copy(n.getJSONArray(name.equals("nodeGetRemoteKeyGroup") ? "keys" : "motion")));
            }
            case "gList": {
                JSONArray rows = new JSONArray();
                for (JSONObject gr : groups.values()) {
                    // For each group, up means any member online, on means any online member lit,
                    // and alert means any member with alert 1.
                    boolean on = false, up = false, alert = false;
                    for (JSONObject n : members(gr)) {
                        up |= n.getBoolean("online");
                        on |= n.getBoolean("online") && n.getBoolean("on");
                        alert |= n.getInt("alert") == 1;
                    }
                    // The row carries idx, not 1000 + idx, and a member count taken from the
                    // stored ids, which can include ids that have no node.
                    rows.put(new JSONArray().put(gr.getInt("idx")).put(gr.getString("name"))
                            .put(gr.getJSONArray("members").length()).put(up ? 1 : 0).put(on ? 1 : 0).put(alert ? 1 : 0));
                }
                return ok().put("d", rows);
            }
            case "gListAdd": {
                if (groups.size() >= MAX_GROUPS)
                    return err(3);
                // Takes the lowest free idx: after deleting group 2 of groups 1 to 3, the next add
                // gets idx 2 and replies with gid 1002.
                int idx = 1;
                while (groups.containsKey(idx))
                    idx++;
                JSONObject gr = newGroup(idx, c.getString("n"));
                groups.put(idx, gr);
                event("gListChg", null);
                return ok().put("gid", 1000 + idx);
            }
            case "gListEdit": {
                JSONObject gr = group(c.getInt("gid"));
                if (gr == null)
                    return err(3);
                if (c.has("n"))
                    gr.put("name", c.getString("n"));
                JSONArray rows = new JSONArray();
                JSONArray d = c.optJSONArray("d");
                // Each pair is [mid, flag], where flag 1 adds the node and any other value removes
                // it. Removing first means a repeated add never duplicates the member, and an
                // unknown mid is never added.
                if (d != null && d.length() > 0) {
                    for (int i = 0; i < d.length(); i++) {
                        int mid = d.getJSONArray(i).getInt(0);
                        boolean add = d.getJSONArray(i).getInt(1) == 1;
                        removeId(gr.getJSONArray("members"), mid);
                        if (add && node(mid) != null)
                            gr.getJSONArray("members").put(mid);
                    }
                    // Only the first pair's flag is echoed in the reply.
                    rows.put(new JSONArray().put(1000 + gr.getInt("idx")).put(d.getJSONArray(0).getInt(1)));
                }
                event("gListChg", null);
                return ok().put("d", rows);
            }
            case "gListDel": {
                JSONObject gr = group(c.getInt("gid"));
                if (gr == null)
                    return err(3);
                int gid = 1000 + gr.getInt("idx");
                groups.remove(gr.getInt("idx"));
                // Scenes and group alarms are dropped only where they hold exactly 1000 + idx.
                scenes.removeIf(s -> s.optInt("dest") == gid);
                groupAlarms.values().removeIf(a -> a.optInt("gid") == gid);
                event("gListChg", null);
                return ok();
            }
            case "sceList": {
                int dest = c.getInt("dest");
                JSONArray rows = new JSONArray();
                int count = 0;
                for (JSONObject s : scenes) {
                    if (s.getInt("dest") != dest)
                        continue;
                    count++;
                    JSONArray d = s.getJSONArray("d");
                    // A scene with no entries is reported with a default entry of the same eight
                    // fields.
                    JSONArray first = d.length() > 0 ? d.getJSONArray(0) : new JSONArray("[0,100,1,255,255,255,50,5]");
                    // The first row carries the scene's id and name; each further entry yields a
                    // row whose id is its first field (a mid) and whose name is empty.
                    rows.put(sceneRow(s.getInt("id"), s.getString("name"), first));
                    for (int i = 1; i < d.length(); i++)
                        rows.put(sceneRow(d.getJSONArray(i).getInt(0), "", d.getJSONArray(i)));
                }
                // sce_id here is the count of scenes on dest, not an id.
                return ok().put("sce_id", count).put("d", rows);
            }
            case "sceAdd": {
                int dest = c.getInt("dest");
                // dest 256 is always accepted, dest above 1000 must be a group, and anything else
                // must be a node.
                if (dest != 256 && (dest > 1000 ? group(dest) == null : node(dest) == null))
                    return err(2);
                int count = 0, id = 1;
                for (JSONObject s : scenes)
                    if (s.getInt("dest") == dest)
                        count++;
                if (count >= MAX_SCENES)
                    return err(3);
                // Takes the lowest id still free for this dest.
                while (scene(dest, id) != null)
                    id++;
                scenes.add(new JSONObject().put("dest", dest).put("id", id).put("name", c.getString("n")).put("d", new JSONArray()));
                return ok().put("sce_id", id);
            }
            case "sceEdit": {
                int dest = c.getInt("dest");
                JSONObject s = scene(dest, c.getInt("sce_id"));
                // Unlike sceAdd, this creates a missing scene without checking the dest or
                // MAX_SCENES.
                if (s == null) {
                    s = new JSONObject().put("dest", dest).put("id", c.getInt("sce_id")).put("name", "").put("d", new JSONArray());
                    scenes.add(s);
                }
                if (c.has("n"))
                    s.put("name", c.getString("n"));
                // When "d" is given, it replaces every entry of the scene.
                if (c.has("d")) {
                    // the app's one-light edit ends its list with a comma, which reads as a null entry
                    JSONArray rows = new JSONArray(), d = c.getJSONArray("d");
                    for (int i = 0; i < d.length(); i++)
                        if (d.optJSONArray(i) != null)
                            rows.put(copy(d.getJSONArray(i)));
                    s.put("d", rows);
                }
                return ok();
            }
            case "sceDel": {
                JSONObject s = scene(c.getInt("dest"), c.getInt("sce_id"));
                if (s == null)
                    return err(3);
                scenes.remove(s);
                return ok();
            }
            case "sceLoad":
                return loadScene(c.getInt("dest"), c.getInt("sce_id"));
            case "alarmGet":
                return alarmGet(alarms, "aid", "nid", c);
            case "gAlarmGet":
                return alarmGet(groupAlarms, "gaid", "gid", c);
            case "alarmSet":
                return alarmSet(alarms, "aid", "nid", c);
            case "gAlarmSet":
                return alarmSet(groupAlarms, "gaid", "gid", c);
            case "alarmDel":
                // Removing an aid that does not exist still answers err 0.
                alarms.remove(c.getInt("aid"));
                return ok();
            case "gAlarmDel":
                groupAlarms.remove(c.getInt("gaid"));
                return ok();
            case "pairStart": {
                // Pairing is refused with err 5 while an OTA is running.
                if (otaCode >= 0)
                    return err(5);
                pairMode = true;
                // The new run number stops tasks left from an earlier start or rescan, and
                // clearing found restarts the pairNode list.
                int run = ++pairRun;
                found = new JSONArray();
                boolean broadcast = c.optInt("v") == 1;
                event("pairStart", null);
                if (broadcast)
                    event("pairBroadcastStart", null);
                discover(run, broadcast);
                // The default is 300 seconds; pairTimeout acts only if no other start, rescan or
                // stop has bumped pairRun by then.
                int timeout = c.optInt("timeout", 300);
                owner.timer.schedule(() -> pairTimeout(run), timeout, TimeUnit.SECONDS);
                return ok();
            }
            case "pairRescan": {
                // A rescan needs pair mode, never sends the broadcast events and always times out
                // after 300 seconds.
                if (!pairMode)
                    return err(2);
                int run = ++pairRun;
                found = new JSONArray();
                discover(run, false);
                owner.timer.schedule(() -> pairTimeout(run), 300, TimeUnit.SECONDS);
                return ok();
            }
            case "pairStop":
                if (!pairMode)
                    return err(2);
                pairMode = false;
                // Bumping pairRun makes every pending discovery, broadcast-stop and timeout task
                // of the old run return.
                pairRun++;
                event("pairStop", null);
                return ok();
            case "pairAdd":
                return pairAdd(c.getJSONArray("d"));
            case "kickout":
                return kickout(c.getJSONArray("d"));
            case "otaList": {
                JSONArray rows = new JSONArray();
                for (JSONObject n : nodes)
                    rows.put(new JSONArray().put(n.getInt("mid")).put(n.getString("name")).put(n.getInt("typeId"))
                            .put(n.getInt("otaCode")).put(n.getString("fw")));
                // Each code row pairs a code with its firmware version, which otaVersion looks up.
                return ok().put("codes", copy(otaCodes)).put("d", rows);
            }
            case "otaStart": {
                // Only one OTA runs at a time, and pairing also blocks it.
                if (otaCode >= 0)
                    return err(5);
                int code = c.getInt("code");
                if (otaVersion(code) == null)
                    return err(3);
                otaCode = code;
                int run = ++otaRun;
                // Twelve tasks run 0.5 s apart, from 0.5 s to 6 s: steps 0 to 10 report progress 0
                // to 100, and step 11 applies the firmware.
                for (int step = 0; step <= 11; step++) {
                    int progress = step;
                    owner.timer.schedule(() -> otaStep(run, code, progress), 500L * (step + 1), TimeUnit.MILLISECONDS);
                }
                return ok();
            }
            case "otaCancel":
                if (otaCode < 0)
                    return err(5);
                // Reports progress 102, and bumping otaRun makes the remaining steps return.
                events.offer(new JSONObject().put("e", "ota").put("code", otaCode).put("progress", 102).toString());
                otaCode = -1;
                otaRun++;
                return ok();
            default:
                return null;
        }
    }

    private static JSONObject ok() throws JSONException {
        return new JSONObject().put("err", 0);
    }

    private static JSONObject err(int code) throws JSONException {
        return new JSONObject().put("err", code);
    }

    // POW, LUX, CT, RGB and Pattern on a node, a group (id above 1000) or all lights (256).
    private JSONObject set(String name, JSONObject c) throws JSONException {
        // The reply is built after every target changed; offline members of a group or of all
        // lights are skipped silently.
        int dest = c.getInt("dest");
        List<JSONObject> targets = targets(dest);
        if (targets.isEmpty())
            return err(3);
        // Only a single node (dest below 256) that is offline gives err 4.
        if (dest < 256 && !targets.get(0).getBoolean("online"))
            return err(4);
        JSONObject gr = dest > 1000 ? group(dest) : null;
        JSONArray changed = new JSONArray();
        JSONArray values = new JSONArray();
        for (JSONObject n : targets) {
            if (!n.getBoolean("online"))
                continue;
            switch (name) {
                case "nodeSetPOW":
                    n.put("on", c.getInt("d") == 1);
                    break;
                case "nodeSetLUX":
                    n.put("bri", c.getInt("d"));
                    n.put("on", true);
                    break;
                case "nodeSetCT":
                    n.put("mode", 1).put("ct", c.getInt("d"));
                    break;
                case "nodeSetRGB":
                    n.put("mode", 0).put("r", c.getJSONArray("d").getInt(0)).put("g", c.getJSONArray("d").getInt(1))
                            .put("b", c.getJSONArray("d").getInt(2));
                    break;
                default:
                    // The byte cast sign-extends: pattern 3 gives 0x83, which is stored as -125.
                    n.put("mode", (byte) (0x80 | c.getJSONArray("d").getInt(0))).put("cycle", c.getJSONArray("d").getInt(1));
                    break;
            }
            changed.put(chgRow(n));
            values.put(valRow(n));
        }
        // Colour commands on a group copy the first target's values into the group record and add
        // a valChg row keyed by the group's dest.
        if (gr != null && !name.equals("nodeSetPOW") && !name.equals("nodeSetLUX") && targets.size() > 0) {
            JSONObject n = targets.get(0);
            for (String k : new String[]{"mode", "r", "g", "b", "ct", "cycle"})
                gr.put(k, n.getInt(k));
            values.put(new JSONArray().put(dest).put(gr.getInt("mode")).put(gr.getInt("r")).put(gr.getInt("g"))
                    .put(gr.getInt("b")).put(gr.getInt("ct")).put(gr.getInt("cycle")).put(0));
        }
        // Power and brightness are reported as listChg rows (state, alert, brightness) and colour
        // changes as valChg rows.
        if (name.equals("nodeSetPOW") || name.equals("nodeSetLUX"))
            event("listChg", changed);
        else
            event("valChg", values);
        return ok();
    }

    /**
     * Every entry switches its lights on. listChg goes out before valChg, and each is skipped when
     * it has no rows.
     */
    private JSONObject loadScene(int dest, int id) throws JSONException {
        JSONObject s = scene(dest, id);
        if (s == null)
            return err(3);
        JSONArray d = s.getJSONArray("d");
        JSONArray changed = new JSONArray(), values = new JSONArray();
        for (int i = 0; i < d.length(); i++) {
            JSONArray e = d.getJSONArray(i);
            List<JSONObject> targets = new ArrayList<>();
            // The first entry and any entry with id 0 apply to every target of dest; the others
            // apply to that one node, even if it is outside dest.
            if (i == 0 || e.getInt(0) == 0)
                targets.addAll(targets(dest));
            else if (node(e.getInt(0)) != null)
                targets.add(node(e.getInt(0)));
            for (JSONObject n : targets) {
                if (!n.getBoolean("online"))
                    continue;
                n.put("on", true).put("bri", e.getInt(1)).put("mode", e.getInt(2)).put("r", e.getInt(3)).put("g", e.getInt(4))
                        .put("b", e.getInt(5)).put("ct", e.getInt(6)).put("cycle", e.getInt(7));
                changed.put(chgRow(n));
                values.put(valRow(n));
            }
        }
        event("listChg", changed);
        event("valChg", values);
        return ok();
    }

    /**
     * Shared by node and group alarms: idKey and targetKey name the fields ("aid"/"nid" or
     * "gaid"/"gid").
     */
    private JSONObject alarmGet(TreeMap<Integer, JSONObject> map, String idKey, String targetKey, JSONObject c)
            throws JSONException {
        // An id of 0, or a missing id, lists every alarm of the target.
        int target = c.getInt(targetKey), id = c.optInt(idKey);
        JSONArray rows = new JSONArray();
        for (JSONObject a : map.values()) {
            if (a.getInt(targetKey) != target || (id != 0 && a.getInt(idKey) != id))
                continue;
            int week = a.optInt("week");
            StringBuilder days = new StringBuilder();
            for (int i = 0; i < 7; i++)
                if ((week & (1 << i)) != 0)
                    days.append(days.length() > 0 ? "," : "").append(DAYS[i]);
            // dt is in seconds and is formatted in the default time zone, without zero padding
            // except on seconds.
            String time = new SimpleDateFormat("yyyy/M/d H:m:ss").format(new Date(a.getLong("dt") * 1000));
            rows.put(new JSONArray().put(a.getInt(idKey)).put(a.getString("n")).put(a.getInt("is_en")).put(a.getInt("op"))
                    .put(a.optInt("sce_id")).put(week).put(days.toString()).put(a.getLong("dt")).put(time));
        }
        return ok().put("d", rows);
    }

    /**
     * Replies with the id used, whether new or existing.
     */
    private JSONObject alarmSet(TreeMap<Integer, JSONObject> map, String idKey, String targetKey, JSONObject c)
            throws JSONException {
        int target = c.getInt(targetKey);
        // A group target may be given as idx or as 1000 + idx.
        if (targetKey.equals("gid") ? group(target) == null : node(target) == null)
            return err(3);
        int id = c.optInt(idKey);
        // A missing or unknown id creates an alarm with the lowest free id, after checking the
        // per-target limit. A known id is overwritten whole, so fields left out reset to 0 or "".
        if (!map.containsKey(id)) {
            int count = 0;
            for (JSONObject a : map.values())
                if (a.getInt(targetKey) == target)
                    count++;
            if (count >= MAX_ALARMS)
                return err(3);
            id = 1;
            while (map.containsKey(id))
                id++;
        }
        map.put(id, new JSONObject().put(idKey, id).put(targetKey, target).put("n", c.optString("n"))
                .put("is_en", c.optInt("is_en")).put("op", c.optInt("op")).put("week", c.optInt("week"))
                .put("dt", c.optLong("dt")).put("sce_id", c.optInt("sce_id")));
        return ok().put(idKey, id);
    }

    // The lights in the seed's "pairable" list show up one a second, each pairNode event listing all found; a
    // broadcast for them lasts 13 s (the app's new-light scan), or a second past the last one.
    private void discover(int run, boolean broadcast) {
        // i is left at pairable.size() for the broadcast stop: 3 pairable lights stop it at 13 s
        // and 15 stop it at 16 s.
        int i = 0;
        for (; i < pairable.size(); i++) {
            JSONObject p = pairable.get(i);
            owner.timer.schedule(() -> {
                // Timer tasks run outside command(), so they take this lock before touching the
                // same state.
                synchronized (this) {
                    try {
                        // A light paired or a run stopped meanwhile cancels this task's report.
                        if (!pairMode || pairRun != run || !pairable.contains(p))
                            return;
                        // Rows are [0, typeId, mac, "*" + name].
                        found.put(new JSONArray().put(0).put(p.getInt("typeId")).put(p.getString("mac")).put("*" + p.getString("name")));
                        event("pairNode", copy(found));
                    } catch (JSONException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }, 1000L * (i + 1), TimeUnit.MILLISECONDS);
        }
        if (broadcast)
            owner.timer.schedule(() -> {
                synchronized (this) {
                    try {
                        if (pairMode && pairRun == run)
                            event("pairBroadcastStop", null);
                    } catch (JSONException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }, 1000L * Math.max(13, i + 1), TimeUnit.MILLISECONDS);
    }

    /**
     * Ends pair mode only if this run is still the current one.
     */
    private synchronized void pairTimeout(int run) {
        if (!pairMode || pairRun != run)
            return;
        pairMode = false;
        try {
            event("pairStop", null);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private JSONObject pairAdd(JSONArray macs) throws JSONException {
        if (!pairMode)
            return err(2);
        JSONArray rows = new JSONArray(), added = new JSONArray();
        for (int i = 0; i < macs.length(); i++) {
            String m = macs.getString(i);
            JSONObject p = null;
            for (JSONObject x : pairable)
                if (x.getString("mac").equalsIgnoreCase(m))
                    p = x;
            // Takes the lowest free mid for each MAC in turn, so two MACs added together get
            // consecutive ids. 255 is never given, since the search stops at 254; 255 is the id
            // config reads as the device's own light.
            int mid = 1;
            while (node(mid) != null)
                mid++;
            if (p == null) {
                // The row code is 1 for a MAC not in pairable and 3 when no mid is free.
                rows.put(new JSONArray().put(m).put(1));
            } else if (mid > 254) {
                rows.put(new JSONArray().put(m).put(3));
            } else {
                pairable.remove(p);
                // Only the pairable fields, mid and on=true are set; newNode fills the rest with
                // defaults.
                JSONObject n = newNode(copy(p).put("mid", mid).put("on", true));
                nodes.add(n);
                // Removed from found so later pairNode events no longer list it.
                for (int j = found.length() - 1; j >= 0; j--)
                    if (found.getJSONArray(j).getString(2).equalsIgnoreCase(m))
                        found.remove(j);
                rows.put(new JSONArray().put(m).put(0));
                added.put(chgRow(n));
            }
        }
        if (added.length() > 0)
            event("listChg", added);
        return ok().put("d", rows);
    }

    // A removed light is reset: it leaves groups, scenes and alarms and can be paired again.
    private JSONObject kickout(JSONArray ids) throws JSONException {
        List<Integer> mids = new ArrayList<>();
        for (int i = 0; i < ids.length(); i++) {
            // 0 expands to every node but 255 without duplicates; explicit ids are not
            // de-duplicated, so a repeated id gets a second row with code 1.
            if (ids.getInt(i) == 0) {
                for (JSONObject n : nodes)
                    if (n.getInt("mid") != 255 && !mids.contains(n.getInt("mid")))
                        mids.add(n.getInt("mid"));
            } else if (ids.getInt(i) != 255) {
                mids.add(ids.getInt(i));
            }
        }
        JSONArray rows = new JSONArray(), removed = new JSONArray();
        for (int mid : mids) {
            JSONObject n = node(mid);
            if (n == null) {
                rows.put(new JSONArray().put(mid).put(1));
                continue;
            }
            nodes.remove(n);
            // Only mac, typeId and name go back to pairable, so every other field returns to its
            // default on pairing again.
            pairable.add(new JSONObject().put("mac", n.getString("mac")).put("typeId", n.getInt("typeId")).put("name", n.getString("name")));
            for (JSONObject gr : groups.values())
                removeId(gr.getJSONArray("members"), mid);
            alarms.values().removeIf(a -> a.optInt("nid") == mid);
            scenes.removeIf(s -> s.optInt("dest") == mid);
            // Entry 0 of other scenes is kept because it applies to the scene's whole dest.
            for (JSONObject s : scenes) {
                JSONArray d = s.getJSONArray("d");
                for (int j = d.length() - 1; j >= 1; j--)
                    if (d.getJSONArray(j).getInt(0) == mid)
                        d.remove(j);
            }
            rows.put(new JSONArray().put(mid).put(0));
            // Shaped like a chgRow, with -1 in the state slot.
            removed.put(new JSONArray().put(mid).put(-1).put(0).put(0));
        }
        if (removed.length() > 0)
            event("listChg", removed);
        return ok().put("d", rows);
    }

    /**
     * Returns for a cancelled or superseded run.
     */
    private synchronized void otaStep(int run, int code, int step) {
        if (otaRun != run || otaCode != code)
            return;
        try {
            if (step <= 10) {
                events.offer(new JSONObject().put("e", "ota").put("code", code).put("progress", step * 10).toString());
                return;
            }
            String version = otaVersion(code);
            // Only online nodes with this code get the new version.
            for (JSONObject n : nodes)
                if (n.getInt("otaCode") == code && n.getBoolean("online"))
                    n.put("fw", version);
            otaCode = -1;
            // Progress 101 reports completion.
            events.offer(new JSONObject().put("e", "ota").put("code", code).put("progress", 101).toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private String otaVersion(int code) throws JSONException {
        for (int i = 0; i < otaCodes.length(); i++)
            if (otaCodes.getJSONArray(i).getInt(0) == code)
                return otaCodes.getJSONArray(i).getString(1);
        return null;
    }

    // As if the light changed by itself (a wall switch, power lost): the events a device sends follow.
    synchronized void updateNode(int mid, JSONObject changes) {
        // Any key is written, including ones no reply reads. An unknown mid throws
        // IllegalArgumentException. Both events are sent even when nothing changed.
        try {
            JSONObject n = node(mid);
            if (n == null)
                throw new IllegalArgumentException("no node " + mid);
            for (Iterator<String> it = changes.keys(); it.hasNext(); ) {
                String k = it.next();
                n.put(k, changes.get(k));
            }
            event("listChg", new JSONArray().put(chgRow(n)));
            event("valChg", new JSONArray().put(valRow(n)));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- state helpers ----

    private JSONObject node(int mid) throws JSONException {
        // A linear scan, so the first node with a matching mid wins.
        for (JSONObject n : nodes)
            if (n.getInt("mid") == mid)
                return n;
        return null;
    }

    /**
     * 1003 and 3 both find idx 3.
     */
    private JSONObject group(int gid) {
        return groups.get(gid >= 1000 ? gid - 1000 : gid);
    }

    /**
     * Ids with no node are skipped.
     */
    private List<JSONObject> members(JSONObject gr) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        JSONArray m = gr.getJSONArray("members");
        for (int i = 0; i < m.length(); i++)
            if (node(m.getInt(i)) != null)
                list.add(node(m.getInt(i)));
        return list;
    }

    // 256 is every light, above 1000 a group's lights, else the node itself.
    private List<JSONObject> targets(int dest) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        // 0xFFFF is taken the same as 256.
        if (dest == 256 || dest == 0xFFFF) {
            for (JSONObject n : nodes)
                if (isLight(n))
                    list.add(n);
        } else if (dest > 1000) {
            JSONObject gr = group(dest);
            if (gr != null)
                for (JSONObject n : members(gr))
                    if (isLight(n))
                        list.add(n);
        } else if (node(dest) != null) {
            list.add(node(dest));
        }
        return list;
    }

    // Remotes, motion sensors, repeaters, switches and other sensors give no light.
    private static boolean isLight(JSONObject n) throws JSONException {
        int t = n.getInt("typeId");
        return t != 12 && t != 13 && t != 16 && t != 20 && t != 21 && t != 25;
    }

    private JSONObject scene(int dest, int id) throws JSONException {
        for (JSONObject s : scenes)
            if (s.getInt("dest") == dest && s.getInt("id") == id)
                return s;
        return null;
    }

    /**
     * Reorders an entry [mid, bri, mode, r, g, b, ct, cycle] into [id, name, bri, mode, cycle, r,
     * g, b, ct].
     */
    private static JSONArray sceneRow(int id, String name, JSONArray e) throws JSONException {
        return new JSONArray().put(id).put(name).put(e.getInt(1)).put(e.getInt(2)).put(e.getInt(7)).put(e.getInt(3))
                .put(e.getInt(4)).put(e.getInt(5)).put(e.getInt(6));
    }

    /**
     * Unlike nodeGet, brightness is reported here even while the light is off.
     */
    private static JSONArray listRow(JSONObject n) throws JSONException {
        return new JSONArray().put(n.getInt("mid")).put(n.getString("name")).put(n.getInt("marked")).put(state(n))
                .put(n.getInt("alert")).put(n.getInt("typeId")).put(n.getInt("bri")).put(n.getInt("wMode"));
    }

    /**
     * [mid, state, alert, bri], the row listChg events carry.
     */
    private static JSONArray chgRow(JSONObject n) throws JSONException {
        return new JSONArray().put(n.getInt("mid")).put(state(n)).put(n.getInt("alert")).put(n.getInt("bri"));
    }

    /**
     * [mid, mode, r, g, b, ct, cycle, alert], the row valChg events carry.
     */
    private static JSONArray valRow(JSONObject n) throws JSONException {
        return new JSONArray().put(n.getInt("mid")).put(n.getInt("mode")).put(n.getInt("r")).put(n.getInt("g"))
                .put(n.getInt("b")).put(n.getInt("ct")).put(n.getInt("cycle")).put(n.getInt("alert"));
    }

    /**
     * 0 is offline, 1 online but off, 2 on.
     */
    private static int state(JSONObject n) throws JSONException {
        return !n.getBoolean("online") ? 0 : n.getBoolean("on") ? 2 : 1;
    }

    /**
     * Walks backwards so removals do not shift indexes still to be checked; it removes every copy
     * of the id.
     */
    private static void removeId(JSONArray a, int id) throws JSONException {
        for (int i = a.length() - 1; i >= 0; i--)
            if (a.getInt(i) == id)
                a.remove(i);
    }

    /**
     * Seed keys override the defaults, and keys the defaults lack are kept as well.
     */
    private static JSONObject newNode(JSONObject seed) throws JSONException {
        JSONObject n = new JSONObject("{'name':'Light','typeId':5,'online':true,'on':false,'bri':100,'mode':1,'r':255,"
                + "'g':255,'b':255,'ct':50,'cycle':5,'alert':0,'wMode':0,'marked':0,'pMode':0,'fw':'V0.G','otaCode':4,"
                + "'chip':'0x0A','sType':'0x0A','mac':'','keys':[0,0,0,0],'motion':[0,0,0,0,0,0,0,0,0,0,0,0,0]}");
        for (Iterator<String> it = seed.keys(); it.hasNext(); ) {
            String k = it.next();
            n.put(k, seed.get(k));
        }
        return n;
    }

    /**
     * Groups start with the same colour defaults as new nodes.
     */
    private static JSONObject newGroup(int idx, String name) throws JSONException {
        return new JSONObject().put("idx", idx).put("name", name).put("members", new JSONArray()).put("mode", 1)
                .put("r", 255).put("g", 255).put("b", 255).put("ct", 50).put("cycle", 5);
    }

    // {"type":"schedule"|"md","daysAgo":n,"time":"HH:mm:ss","seconds":n} -> /sdcard/<type>/yyyy/MM/dd/HH/yyyyMMdd_HHmmss.mp4
    private static JSONObject newFile(JSONObject f) throws JSONException {
        // With type "md", daysAgo 1 and time "08:05:30", the date D is yesterday and the path is
        // "/sdcard/md/D/08/" followed by D without slashes and "_080530.mp4"; time must be
        // HH:mm:ss.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, -f.optInt("daysAgo"));
        String date = new SimpleDateFormat("yyyy/MM/dd").format(day.getTime());
        String time = f.getString("time").replace(":", "");
        String path = "/sdcard/" + f.getString("type") + "/" + date + "/" + time.substring(0, 2) + "/"
                + date.replace("/", "") + "_" + time + ".mp4";
        return new JSONObject().put("path", path).put("seconds", f.getInt("seconds"));
    }

    /**
     * Round-trips through text, so the copy shares nothing with the original.
     */
    private static JSONObject copy(JSONObject o) throws JSONException {
        return new JSONObject(o.toString());
    }

    private static JSONArray copy(JSONArray a) throws JSONException {
        return new JSONArray(a.toString());
    }

    /**
     * A missing or non-array key gives an empty array.
     */
    private static JSONArray array(JSONObject o, String key) throws JSONException {
        return o.optJSONArray(key) == null ? new JSONArray() : copy(o.getJSONArray(key));
    }

    synchronized JSONObject state() {
        try {
            JSONObject s = new JSONObject().put("did", did).put("password", password).put("online", online)
                    .put("info", info).put("config", config).put("staInfo", sta).put("fwUpdate", fwUpdate)
                    .put("nodes", new JSONArray(nodes)).put("pairable", new JSONArray(pairable))
                    .put("groups", new JSONArray(groups.values())).put("scenes", new JSONArray(scenes))
                    .put("alarms", new JSONArray(alarms.values())).put("groupAlarms", new JSONArray(groupAlarms.values()))
                    .put("files", new JSONArray(files)).put("phones", phones).put("pairMode", pairMode)
                    .put("otaCode", otaCode);
            // The live lists and maps are wrapped, then copied, so the caller cannot alter the
            // gateway through the result.
            return copy(s);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- web API (called by WebApi after authentication) ----

    synchronized JSONObject info() throws JSONException {
        return copy(info);
    }

    synchronized JSONObject cgi(String name, JSONObject req) throws JSONException {
        switch (name) {
            case "config.cgi":
                return config(req);
            case "info.cgi":
                // info.cgi records the phone under its m_uuid and takes timezone into config tz;
                // it always answers with info.
                if (req.has("m_uuid"))
                    phones.put(req.getString("m_uuid"), req);
                if (req.has("timezone"))
                    config.put("tz", req.getString("timezone"));
                return copy(info);
            case "status.cgi":
            case "network.cgi": {
                String command = req.optString("command");
                JSONObject reply = new JSONObject().put("status", "succeed");
                // Only the requested keys staInfo and wanInfo are answered; any other key is
                // ignored.
                if (command.equals("getStatus") || command.equals("getInfo")) {
                    JSONObject data = new JSONObject();
                    JSONArray keys = req.optJSONArray("data") == null ? new JSONArray() : req.getJSONArray("data");
                    for (int i = 0; i < keys.length(); i++) {
                        if (keys.getString(i).equals("staInfo"))
                            data.put("staInfo", copy(sta));
                        else if (keys.getString(i).equals("wanInfo"))
                            data.put("wanInfo", new JSONObject().put("ipaddr", wanIp));
                    }
                    return reply.put("data", data);
                } else if (command.equals("getScan")) {
                    return reply.put("data", copy(wifiScan));
                } else if (command.equals("setInfo")) {
                    // Keys are merged into sta, not replaced.
                    JSONObject set = req.getJSONObject("data").getJSONObject("staInfo");
                    for (Iterator<String> it = set.keys(); it.hasNext(); ) {
                        String k = it.next();
                        sta.put(k, set.get(k));
                    }
                    sta.put("state", "connect");
                    // in set-up mode it leaves its access point for the home Wi-Fi, if that is one it sees,
                    // and is then on the LAN and the P2P server
                    if (ap != null) {
                        // The home network must be in wifiScan by exact essid; otherwise the state
                        // becomes disconnect and the device stays in set-up mode.
                        if (!sees(sta.optString("essid"))) {
                            sta.put("state", "disconnect");
                        } else {
                            ap = null;
                            lan = true;
                            online = true;
                        }
                    }
                    return reply;
                }
                // Any other command answers failed.
                return new JSONObject().put("status", "failed");
            }
            case "setpwd.cgi":
                // An empty or missing pwd is refused, and the new password applies at once to
                // credentials and passwords.
                if (req.optString("pwd").isEmpty())
                    return new JSONObject().put("result", "fail");
                password = req.getString("pwd");
                return new JSONObject().put("result", "ok");
            case "time.cgi":
                return new JSONObject().put("status", "succeed").put("data",
                        new JSONObject().put("cur_datetime", new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss").format(new Date())));
            case "reboot.cgi":
                return new JSONObject().put("status", "succeed");
            case "ota.cgi": {
                // An update exists only when fwUpdate is set and differs from FWVER. Step 1 only
                // asks; any other step applies it, after which the next query answers latest.
                boolean update = !fwUpdate.isEmpty() && !fwUpdate.equals(info.getString("FWVER"));
                if (req.optInt("step") == 1)
                    return update ? new JSONObject().put("new", fwUpdate) : new JSONObject().put("status", "latest");
                if (!update)
                    return new JSONObject().put("status", "failed");
                info.put("FWVER", fwUpdate);
                fwUpdate = "";
                return new JSONObject().put("status", "succeed");
            }
            case "storage.cgi":
                return listFile(req.getString("data"));
            case "clean.cgi":
                // Only config is reset; lights, groups and other state stay as they are.
                config = copy(seed.getJSONObject("config"));
                return new JSONObject().put("result", "ok");
            case "format_sd.cgi":
                files.clear();
                return new JSONObject().put("result", "ok");
            default:
                return null;
        }
    }

    /**
     * Every scan entry must have an essid string, or getString throws.
     */
    private boolean sees(String essid) throws JSONException {
        for (int i = 0; i < wifiScan.length(); i++)
            if (wifiScan.getJSONObject(i).getString("essid").equals(essid))
                return true;
        return false;
    }

    synchronized JSONObject unreg(JSONObject req) throws JSONException {
        phones.remove(req.optString("m_uuid"));
        return new JSONObject().put("result", "ok");
    }

    // Writes the keys given and answers with the whole config; the changes a device makes on its own follow.
    private JSONObject config(JSONObject req) throws JSONException {
        // The old values are captured before writing so that only real changes send messages.
        boolean eventBefore = eventEnabled();
        String night = config.optString("night_mode"), rec = config.optString("rec_mode");
        for (Iterator<String> it = req.keys(); it.hasNext(); ) {
            String k = it.next();
            config.put(k, req.get(k));
        }
        String nightNow = config.optString("night_mode");
        JSONObject self = node(255);
        // Only a change to "on" or "off" acts. "on" lights the device's own node at
        // night_light_level, or at its current brightness, and sends a sys message; "off" switches
        // it off and sends listChg.
        if (!nightNow.equals(night) && (nightNow.equals("on") || nightNow.equals("off"))) {
            boolean on = nightNow.equals("on");
            config.put("is_night_light_on", on ? 1 : 0);
            if (self != null) {
                self.put("on", on);
                if (on)
                    self.put("bri", config.optInt("night_light_level", self.getInt("bri")));
            }
            if (on)
                message("sys", "EVENT_NIGHT_LIGHT");
            else if (self != null)
                event("listChg", new JSONArray().put(chgRow(self)));
        }
        if (!rec.equals(config.optString("rec_mode"))) {
            // Recording needs rec_mode full and sd_status 1; the message goes out only when
            // is_recording actually flips.
            int recording = config.optString("rec_mode").equals("full") && config.optInt("sd_status") == 1 ? 1 : 0;
            if (recording != config.optInt("is_recording")) {
                config.put("is_recording", recording);
                message("event", recording == 1 ? "REC_START" : "REC_STOP");
            }
        }
        if (eventEnabled() != eventBefore)
            message("event", eventEnabled() ? "EVENT_ENABLE" : "EVENT_DISABLE");
        return copy(config);
    }

    /**
     * A missing key reads as "", which is not "off", so it counts as enabled.
     */
    private boolean eventEnabled() {
        String rec = config.optString("rec_mode");
        return !config.optString("event_push").equals("off") || !config.optString("event_light").equals("off")
                || !(rec.equals("off") || rec.equals("full"));
    }

    // "/schedule/yyyy/MM/dd" lists the hour folders, "/schedule/yyyy/MM/dd/HH" the recordings in one.
    private JSONObject listFile(String dir) throws JSONException {
        // For dir "/md/Y/M/D", the prefix is "/sdcard/md/Y/M/D/", and a path ending "08/x.mp4"
        // lists directory "08". TreeSets sort names and drop duplicates.
        String prefix = "/sdcard" + (dir.endsWith("/") ? dir : dir + "/");
        TreeSet<String> dirs = new TreeSet<>(), names = new TreeSet<>();
        for (JSONObject f : files) {
            String path = f.getString("path");
            if (!path.startsWith(prefix))
                continue;
            String rest = path.substring(prefix.length());
            if (rest.contains("/"))
                dirs.add(rest.substring(0, rest.indexOf('/')));
            else
                names.add(rest);
        }
        // An empty or unknown folder answers failed.
        if (dirs.isEmpty() && names.isEmpty())
            return new JSONObject().put("status", "failed");
        JSONArray data = new JSONArray();
        for (String d : dirs)
            data.put(new JSONObject().put("type", "directory").put("name", d));
        for (String n : names)
            data.put(new JSONObject().put("type", "file").put("name", n));
        return new JSONObject().put("status", "succeed").put("data", data);
    }

    /** A recording (a short MP4 whose mvhd holds its length) or its "_s.jpg" thumbnail; null if none. */
    synchronized byte[] file(String path) throws JSONException {
        // "a/b_s.jpg" maps to "a/b.mp4" by dropping its six-character suffix.
        String mp4 = path.endsWith("_s.jpg") ? path.substring(0, path.length() - 6) + ".mp4" : path;
        for (JSONObject f : files) {
            if (!f.getString("path").equals(mp4))
                continue;
            String name = mp4.substring(mp4.lastIndexOf('/') + 1);
            if (path.endsWith("_s.jpg"))
                return Rtsp.jpeg(160, 90, prefix(), name.replace(".mp4", ""));
            return mp4(f.getInt("seconds"));
        }
        return null;
    }

    /**
     * The frame is 320 by 180 and shows the current local time.
     */
    byte[] cover() {
        return Rtsp.jpeg(320, 180, prefix(), new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
    }

    // ftyp, moov with an mvhd (timescale 1000), and an mdat of filler; no length gives an empty file.
    private static byte[] mp4(int seconds) {
        // 8000 filler bytes per second, so 10 s gives a buffer of 24 + 116 + 8 + 80000 = 80148
        // bytes and an mvhd duration of 10000 in timescale 1000.
        if (seconds <= 0)
            return new byte[0];
        int filler = seconds * 8000;
        ByteBuffer b = ByteBuffer.allocate(24 + 116 + 8 + filler);
        b.putInt(24).put("ftypisom".getBytes(StandardCharsets.US_ASCII)).putInt(0x200)
                .put("isommp41".getBytes(StandardCharsets.US_ASCII));
        b.putInt(116).put("moov".getBytes(StandardCharsets.US_ASCII));
        // mvhd is 108 bytes: header, version/flags, two times, timescale, duration, rate 1.0,
        // volume 1.0, 10 reserved, a 36-byte matrix, 24 zero bytes and the next track id.
        b.putInt(108).put("mvhd".getBytes(StandardCharsets.US_ASCII)).putInt(0).putInt(0).putInt(0)
                .putInt(1000).putInt(seconds * 1000).putInt(0x00010000).putShort((short) 0x0100).put(new byte[10]);
        int[] matrix = {0x00010000, 0, 0, 0, 0x00010000, 0, 0, 0, 0x40000000};
        for (int m : matrix)
            b.putInt(m);
        b.put(new byte[24]).putInt(2);
        b.putInt(8 + filler).put("mdat".getBytes(StandardCharsets.US_ASCII));
        // Filler bytes cycle through 0 to 255.
        for (int i = 0; i < filler; i++)
            b.put((byte) i);
        return b.array();
    }

    /**
     * The friendly name, model and serial are escaped for XML element text.
     */
    String description() {
        return "<?xml version=\"1.0\"?>\r\n<root xmlns=\"urn:schemas-upnp-org:device-1-0\">\r\n"
                + "<specVersion><major>1</major><minor>0</minor></specVersion>\r\n<device>\r\n"
                + "<deviceType>urn:schemas-upnp-org:device:Basic:1</deviceType>\r\n"
                + "<friendlyName>" + xml(friendlyName) + "</friendlyName>\r\n"
                + "<manufacturer>eBEE</manufacturer>\r\n"
                + "<modelName>" + xml(info.optString("HWVER")) + "</modelName>\r\n"
                + "<serialNumber>" + xml(mac) + "</serialNumber>\r\n"
                + "<UDN>" + xml(udn()) + "</UDN>\r\n</device>\r\n</root>\r\n";
    }

    /**
     * LOCATION gives the local HTTP port, not port 80.
     */
    String ssdpReply() {
        return "HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nST: upnp:rootdevice\r\nUSN: " + udn()
                + "::upnp:rootdevice\r\nLOCATION: http://" + owner.host + ":" + port(80) + "/description.xml\r\n\r\n";
    }

    /**
     * The UDN ends in the MAC, so each gateway gets its own.
     */
    private String udn() {
        return "uuid:6a8f3e10-1dd2-11b2-a000-" + mac;
    }

    /**
     * & is replaced first so the entities added afterwards are not escaped twice.
     */
    private static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * Gives 32 lowercase hex digits; MD5 is always present in the JRE, so the catch should not
     * run.
     */
    static String md5(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte x : d)
                hex.append(String.format("%02x", x & 0xFF));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
