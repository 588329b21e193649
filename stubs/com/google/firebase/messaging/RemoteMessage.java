// Stand-in for Firebase's RemoteMessage, read from the extras of a MESSAGING_EVENT start: "from"; the notification
// from "icon", "title_loc_key", "title_loc_args" (String[]), "body_loc_key", "body_loc_args" (String[]) and
// "click_action" (there is a notification when any of these is present); every other string extra is data.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Splits the extras into sender, notification and data; unlike Firebase's, the Notification has no
 * getTitle or getBody.
 */
public class RemoteMessage {
    private static final List<String> NOTIFICATION_KEYS = Arrays.asList("icon", "title_loc_key", "title_loc_args",
            "body_loc_key", "body_loc_args", "click_action");

    private final String from;
    private final Notification notification;
    private final Map<String, String> data = new HashMap<>();

    RemoteMessage(Bundle extras) {
        from = extras.getString("from");
        boolean hasNotification = false;
        for (String key : extras.keySet()) {
            if (NOTIFICATION_KEYS.contains(key)) {
                hasNotification = true;
            } else if (!key.equals("from") && extras.get(key) instanceof String) {
                data.put(key, extras.getString(key));
            }
        }
        notification = hasNotification ? new Notification(extras) : null;
    }

    public Notification getNotification() {
        return notification;
    }

    public String getFrom() {
        return from;
    }

    public Map<String, String> getData() {
        return data;
    }

    public static class Notification {
        private final Bundle extras;

        Notification(Bundle extras) {
            this.extras = extras;
        }

        public String getIcon() {
            return extras.getString("icon");
        }

        public String getTitleLocalizationKey() {
            return extras.getString("title_loc_key");
        }

        public String[] getTitleLocalizationArgs() {
            String[] args = extras.getStringArray("title_loc_args");
            return args != null ? args : new String[0];
        }

        public String getBodyLocalizationKey() {
            return extras.getString("body_loc_key");
        }

        public String[] getBodyLocalizationArgs() {
            String[] args = extras.getStringArray("body_loc_args");
            return args != null ? args : new String[0];
        }

        public String getClickAction() {
            return extras.getString("click_action");
        }
    }
}
