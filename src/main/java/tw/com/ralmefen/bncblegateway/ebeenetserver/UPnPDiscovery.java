/*
 * Works in two phases on one background thread. First it gathers distinct LOCATION URLs from SSDP
 * replies until the deadline passes. Then it fetches each description and reports only the devices
 * not already in the result set. A failure in the first phase goes to OnError, but the second
 * phase still runs on whatever locations arrived, so OnFinish still follows. A failed description
 * is reported and skipped without ending the loop.
 */
package tw.com.ralmefen.bncblegateway.ebeenetserver;

import android.app.Activity;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.LinkedHashSet;

/**
 * SSDP discovery. One M-SEARCH goes to the address in the ebee.ssdp.address setting (host:port,
 * 127.0.0.1:1900 by default, in place of the multicast group 239.255.255.250:1900); replies are
 * collected for SEARCH_TIME ms, then each LOCATION's description XML is read. The search runs on
 * its own thread and every listener call is posted to the activity's UI thread.
 */
public class UPnPDiscovery {
    /**
     * The M-SEARCH asks responders to answer within MX seconds, so a listening window a second
     * longer than that leaves room for late replies.
     */
    private static final int SEARCH_TIME = 3000;
    private static final int MX = 2;

    public interface OnDiscoveryListener {
        void OnStart();
        void OnFoundNewDevice(UPnPDevice device);
        void OnFinish(HashSet<UPnPDevice> devices);
        void OnError(Exception e);
    }

    public static void discoveryDevices(Activity activity, OnDiscoveryListener listener) {
        Thread thread = new Thread(() -> discover(activity, listener), "UPnPDiscovery");
        // A daemon thread does not keep the JVM alive if the search is still running at exit.
        thread.setDaemon(true);
        thread.start();
    }

    private static void discover(Activity activity, OnDiscoveryListener listener) {
        activity.runOnUiThread(listener::OnStart);
        // A device that answers more than once is described only once, and devices are read in the
        // order of their first reply.
        LinkedHashSet<String> locations = new LinkedHashSet<>();
        try (DatagramSocket socket = new DatagramSocket()) {
            String target = System.getProperty("ebee.ssdp.address", "127.0.0.1:1900");
            int colon = target.lastIndexOf(':');
            InetAddress host = InetAddress.getByName(target.substring(0, colon));
            int port = Integer.parseInt(target.substring(colon + 1));
            byte[] search = ("M-SEARCH * HTTP/1.1\r\n"
                + "HOST: " + target + "\r\n"
                + "MAN: \"ssdp:discover\"\r\n"
                + "MX: " + MX + "\r\n"
                + "ST: ssdp:all\r\n"
                + "\r\n").getBytes(StandardCharsets.UTF_8);
            socket.send(new DatagramPacket(search, search.length, host, port));

            long end = System.currentTimeMillis() + SEARCH_TIME;
            byte[] buf = new byte[4096];
            long left;
            // The loop only runs while time is left, so setSoTimeout never gets 0, which would
            // mean waiting forever. With 1200 ms left, receive waits at most 1200 ms, and the
            // phase as a whole stays within SEARCH_TIME.
            while ((left = end - System.currentTimeMillis()) > 0) {
                socket.setSoTimeout((int) left);
                DatagramPacket reply = new DatagramPacket(buf, buf.length);
                try {
                    socket.receive(reply);
                } catch (SocketTimeoutException e) {
                    break;
                }
                // The buffer is reused, so only getLength bytes are decoded; otherwise bytes left
                // over from an earlier, longer reply would be read too.
                String location = location(new String(reply.getData(), 0, reply.getLength(), StandardCharsets.UTF_8));
                if (location != null)
                    locations.add(location);
            }
        } catch (Exception e) {
            activity.runOnUiThread(() -> listener.OnError(e));
        }

        HashSet<UPnPDevice> devices = new HashSet<>();
        for (String location : locations) {
            try {
                UPnPDevice device = describe(new URL(location));
                // add is false for a device equal to one already kept (same description URL), so
                // the listener hears of each device once.
                if (devices.add(device))
                    activity.runOnUiThread(() -> listener.OnFoundNewDevice(device));
            } catch (Exception e) {
                activity.runOnUiThread(() -> listener.OnError(e));
            }
        }
        activity.runOnUiThread(() -> listener.OnFinish(devices));
    }

    /**
     * The LOCATION header of a search reply ("HTTP/1.1 200 OK" ...), or null for anything else.
     */
    private static String location(String message) {
        // Splitting an empty message still yields one empty line, so lines[0] always exists.
        String[] lines = message.split("\r?\n");
        // Status lines other than 200, and NOTIFY announcements, carry no search answer.
        if (!lines[0].startsWith("HTTP/1.1 200"))
            return null;
        for (String line : lines) {
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("LOCATION"))
                return line.substring(colon + 1).trim();
        }
        return null;
    }

    /**
     * Reads the root device's friendlyName, UDN and serialNumber from the description XML.
     */
    private static UPnPDevice describe(URL location) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) location.openConnection();
        // Both timeouts stop a device that accepts but never answers from holding up the remaining
        // locations.
        connection.setConnectTimeout(3000);
        connection.setReadTimeout(3000);
        String friendlyName = null, udn = null, serialNumber = null;
        try (InputStream in = connection.getInputStream()) {
            XmlPullParser parser = Xml.newPullParser();
            // With a null encoding, the parser finds the encoding from the XML itself.
            parser.setInput(in, null);
            int event;
            while ((event = parser.next()) != XmlPullParser.END_DOCUMENT) {
                if (event != XmlPullParser.START_TAG)
                    continue;
                String name = parser.getName();
                // Only the first occurrence of each element is kept. Elements that appear later in
                // the document, such as those of embedded devices, are ignored. A missing element
                // leaves its field null.
                if (name.equals("friendlyName") && friendlyName == null)
                    friendlyName = parser.nextText().trim();
                else if (name.equals("UDN") && udn == null)
                    udn = parser.nextText().trim();
                else if (name.equals("serialNumber") && serialNumber == null)
                    serialNumber = parser.nextText().trim();
            }
        } finally {
            // The connection is closed even when parsing throws, and the exception then reaches
            // the per-location catch in discover.
            connection.disconnect();
        }
        return new UPnPDevice(location, friendlyName, udn, serialNumber);
    }
}
