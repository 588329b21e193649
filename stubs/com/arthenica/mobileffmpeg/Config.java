// Stand-in for mobile-ffmpeg's Config: holds the log and statistics callbacks that FFmpeg.execute calls
// while a command runs.
package com.arthenica.mobileffmpeg;

public class Config {
    static volatile LogCallback logCallback;
    static volatile StatisticsCallback statisticsCallback;

    public static void enableLogCallback(LogCallback newLogCallback) {
        logCallback = newLogCallback;
    }

    public static void enableStatisticsCallback(StatisticsCallback newStatisticsCallback) {
        statisticsCallback = newStatisticsCallback;
    }
}
