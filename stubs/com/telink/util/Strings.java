// Stand-in for the Telink Bluetooth mesh SDK's Strings helper.
package com.telink.util;

import java.nio.charset.StandardCharsets;

public final class Strings {

    /** UTF-8 text of the bytes, without the zero padding at the end. */
    public static String bytesToString(byte[] data) {
        int end = data.length;
        while (end > 0 && data[end - 1] == 0) end--;
        return new String(data, 0, end, StandardCharsets.UTF_8);
    }
}
