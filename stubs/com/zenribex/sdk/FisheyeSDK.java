// Stand-in for the fisheye SDK's FisheyeSDK (vendor library, native): holds the configuration it is
// initialised with (video size, default view mode, lens circle) for the renderers to read.
package com.zenribex.sdk;

public class FisheyeSDK {
    private static Configuration configuration;

    public static boolean isInitialize() {
        return configuration != null;
    }

    public static void initialize(Configuration newConfiguration) {
        configuration = newConfiguration;
    }

    public static Configuration getConfiguration() {
        return configuration;
    }

    public static class Configuration {
        public int videoWidth;
        public int videoHeight;
        public int defaultViewModel;
        public float circleX;
        public float circleY;
        public float radius;
    }
}
