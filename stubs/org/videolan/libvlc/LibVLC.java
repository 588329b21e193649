// Stand-in for libVLC's LibVLC (a native instance in the real library): keeps the options it is made with;
// the MediaPlayer stand-in reads the RTSP credentials (--rtsp-user=, --rtsp-pwd=) from them.
package org.videolan.libvlc;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class LibVLC {
    private final List<String> options;

    public LibVLC(Context context, List<String> options) {
        this.options = new ArrayList<>(options);
    }

    String getOption(String name) {
        for (String option : options) {
            if (option.startsWith(name + "=")) return option.substring(name.length() + 1);
        }
        return null;
    }

    public void release() {
        // Players made from this instance keep working, as with the real reference-counted instance.
    }
}
