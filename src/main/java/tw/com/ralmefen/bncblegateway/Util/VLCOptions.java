package tw.com.ralmefen.bncblegateway.Util;

import java.util.ArrayList;

/**
 * Stream credentials for the next libVLC instance. They are set before VLCInstance.restart and
 * become libVLC's RTSP user and password options.
 */
public class VLCOptions {
    public static String username;
    public static String password;

    static ArrayList<String> getLibOptions() {
        ArrayList<String> options = new ArrayList<>();
        if (username != null) options.add("--rtsp-user=" + username);
        if (password != null) options.add("--rtsp-pwd=" + password);
        return options;
    }
}
