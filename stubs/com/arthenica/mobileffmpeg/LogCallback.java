// Stand-in for mobile-ffmpeg's LogCallback: gets each line a command logs.
package com.arthenica.mobileffmpeg;

public interface LogCallback {
    void apply(LogMessage message);
}
