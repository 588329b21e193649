// The phone: plays Android's activity manager for the app under Robolectric. It launches the manifest's launcher,
// starts what the app starts (activities, for a result too, and services), finishes and resumes, hands results
// back, keeps the main looper's clock with the wall clock, runs the user's commands and prints each screen.
// It holds no job logic: what happens on the screens is the app's own code.
package phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsSeekBar;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class Phone {
    /** One activity of the back stack, with who started it for which request code. */
    static class Entry {
        ActivityController<? extends Activity> controller;
        Activity activity;
        Entry caller;
        int requestCode;
        boolean stopped;
    }

    public final Application app = RuntimeEnvironment.getApplication();
    public final List<Entry> stack = new ArrayList<>();
    private final List<Entry> dying = new ArrayList<>();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final PrintStream out;
    private long lastReal = System.nanoTime();
    private int screens;
    private boolean ended;

    public Phone(PrintStream out) {
        this.out = out;
    }

    // ---- activity manager ----

    /** Starts the manifest's launcher activity, as a tap on the app's icon does. */
    public Activity launch() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        main.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // the phone has a camera (the QR scan asks)
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        // its shared storage is mounted and holds the camera's picture folder, as a phone's does
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DCIM).mkdirs();
        // the phone sees the access point of the LAN it is on, so a Wi-Fi scan is answered with its broadcast
        android.net.wifi.ScanResult ap = new android.net.wifi.ScanResult();
        ap.SSID = "LAN";
        ap.BSSID = "02:00:00:00:00:01";
        ap.frequency = 2412;
        shadowOf((android.net.wifi.WifiManager) app.getSystemService(android.content.Context.WIFI_SERVICE)).setScanResults(java.util.List.of(ap));
        // and is connected to it (Robolectric's Wi-Fi connects to what the app then enables and reconnects to)
        android.net.wifi.WifiInfo lan = org.robolectric.shadows.ShadowWifiInfo.newInstance();
        shadowOf(lan).setSSID(ap.SSID);
        shadowOf(lan).setBSSID(ap.BSSID);
        shadowOf(lan).setFrequency(ap.frequency);
        shadowOf(wifi()).setConnectionInfo(lan);
        // the phone's microphone hears a 440 Hz tone, given at the pace a microphone gives it
        org.robolectric.shadows.ShadowAudioRecord.setSourceProvider(record -> new org.robolectric.shadows.ShadowAudioRecord.AudioRecordSource() {
            private long sample;

            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++, sample++)
                    data[offset + i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * sample / record.getSampleRate()));
                try {
                    Thread.sleep(size * 1000L / record.getSampleRate());
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
        // the system tells the app's connectivity receivers of the network the phone is on (a sticky broadcast)
        app.sendStickyBroadcast(new Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
        start(main, null, -1);
        settle();
        return top();
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).activity;
    }

    private ComponentName resolve(Intent intent) {
        if (intent.getComponent() != null) return intent.getComponent();
        ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
        if (info == null || info.activityInfo == null || !app.getPackageName().equals(info.activityInfo.packageName)) {
            return null;
        }
        return new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
    }

    @SuppressWarnings("unchecked")
    private void start(Intent intent, Entry caller, int requestCode) {
        ComponentName component = resolve(intent);
        if (component == null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction()) && caller != null) {
            // the system's permission dialog, answered "allow"
            String[] names = intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
            int[] granted = new int[names.length];
            shadowOf(app).grantPermissions(names);
            out.println("(permissions allowed: " + String.join(", ", names) + ")");
            caller.activity.onRequestPermissionsResult(requestCode, names, granted);
            return;
        }
        if (component == null && Intent.ACTION_PICK.equals(intent.getAction()) && String.valueOf(intent.getType()).startsWith("image/")
                && caller != null && requestCode >= 0) {
            // the phone's gallery: the user picks the newest picture in its picture folder
            File picture = newest(android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DCIM));
            out.println("(gallery: " + (picture == null ? "no pictures" : "picked " + picture.getName()) + ")");
            shadowOf(caller.activity).callOnActivityResult(requestCode, picture == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                    picture == null ? null : new Intent().setData(android.net.Uri.fromFile(picture)));
            return;
        }
        if (component == null) {
            out.println("(outside the app: " + intent + ")");
            if (caller != null && requestCode >= 0) {
                shadowOf(caller.activity).callOnActivityResult(requestCode, Activity.RESULT_CANCELED, null);
            }
            return;
        }
        int flags = intent.getFlags();
        int existing = -1;
        for (int i = stack.size() - 1; i >= 0; i--) {
            if (stack.get(i).activity.getClass().getName().equals(component.getClassName())) {
                existing = i;
                break;
            }
        }
        if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0 && (flags & Intent.FLAG_ACTIVITY_NEW_TASK) != 0) {
            for (Entry e : stack) e.activity.finish();
        } else if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 && existing >= 0) {
            for (int i = existing + 1; i < stack.size(); i++) stack.get(i).activity.finish();
            if ((flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) {
                removeFinished();
                Entry e = stack.get(stack.size() - 1);
                e.controller.newIntent(intent);
                resumeTop();
                bury();
                return;
            }
            stack.get(existing).activity.finish();
        } else if ((flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0 && existing == stack.size() - 1 && existing >= 0) {
            Entry e = stack.get(existing);
            e.controller.pause();
            e.controller.newIntent(intent);
            e.controller.resume();
            return;
        }
        removeFinished();
        Entry previous = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (previous != null && !previous.stopped) previous.controller.pause();
        Class<? extends Activity> cls;
        try {
            cls = (Class<? extends Activity>) Class.forName(component.getClassName());
        } catch (ClassNotFoundException ex) {
            throw new IllegalStateException(ex);
        }
        intent.setComponent(component);
        Entry e = new Entry();
        e.caller = caller;
        e.requestCode = requestCode;
        e.controller = Robolectric.buildActivity(cls, intent);
        e.activity = e.controller.get();
        stack.add(e);
        // an activity that finishes in onCreate goes straight to onDestroy
        e.controller.create();
        if (e.activity.isFinishing()) e.stopped = true;
        else e.controller.start().postCreate(null).resume().visible().topActivityResumed(true);
        if (previous != null && !previous.stopped) {
            previous.controller.stop();
            previous.stopped = true;
        }
        bury();
    }

    private static File newest(File dir) {
        File found = null;
        File[] files = dir.listFiles();
        for (File f : files == null ? new File[0] : files) {
            File c = f.isDirectory() ? newest(f) : f;
            if (c != null && (found == null || c.lastModified() > found.lastModified())) found = c;
        }
        return found;
    }

    /** Takes finished activities off the stack (destroying them) and hands their results back. */
    private boolean removeFinished() {
        boolean changed = false;
        for (int i = stack.size() - 1; i >= 0; i--) {
            Entry e = stack.get(i);
            if (!e.activity.isFinishing() && !e.activity.isDestroyed()) continue;
            stack.remove(i);
            changed = true;
            if (!e.activity.isDestroyed()) {
                // as Android does: paused now, stopped and destroyed once the next one is shown (bury)
                if (!e.stopped) e.controller.pause();
                dying.add(e);
            }
            if (e.caller != null && e.requestCode >= 0 && stack.contains(e.caller)) {
                ShadowActivity shadow = shadowOf(e.activity);
                shadowOf(e.caller.activity).callOnActivityResult(e.requestCode, shadow.getResultCode(), shadow.getResultIntent());
            }
        }
        return changed;
    }

    /** Stops and destroys the finished activities once the one now on top is shown. */
    private void bury() {
        for (Entry e : dying) {
            if (!e.stopped) e.controller.stop();
            e.controller.destroy();
        }
        dying.clear();
    }

    private void resumeTop() {
        if (stack.isEmpty()) return;
        Entry e = stack.get(stack.size() - 1);
        if (e.stopped) {
            e.stopped = false;
            e.controller.restart().resume().visible();
        }
    }

    /** Runs what the app asked for since the last call: starts, finishes, results and services. */
    public void settle() {
        ShadowApplication shadowApp = shadowOf(app);
        for (int round = 0; round < 50; round++) {
            boolean changed = false;
            ShadowActivity.IntentForResult next = shadowApp.getNextStartedActivityForResult();
            if (next != null) {
                Entry caller = stack.isEmpty() ? null : stack.get(stack.size() - 1);
                start(next.intent, caller, next.requestCode);
                changed = true;
            }
            Intent service = shadowApp.getNextStartedService();
            if (service != null) {
                startService(service);
                changed = true;
            }
            Intent stopped = shadowApp.getNextStoppedService();
            if (stopped != null) {
                ServiceController<? extends Service> s = services.remove(String.valueOf(stopped.getComponent()));
                if (s != null) s.destroy();
                changed = true;
            }
            if (removeFinished()) {
                resumeTop();
                bury();
                changed = true;
            }
            if (!changed) return;
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @SuppressWarnings("unchecked")
    private void startService(Intent intent) {
        String key = String.valueOf(intent.getComponent());
        ServiceController<? extends Service> s = services.get(key);
        if (s == null) {
            try {
                Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                s = Robolectric.buildService(cls, intent).create();
            } catch (ClassNotFoundException ex) {
                out.println("(no such service: " + intent + ")");
                return;
            }
            services.put(key, s);
        }
        s.withIntent(intent).startCommand(0, services.size());
    }

    public Service service(Class<? extends Service> cls) {
        for (ServiceController<? extends Service> s : services.values()) {
            if (cls.isInstance(s.get())) return s.get();
        }
        return null;
    }

    /**
     * Lets the app run for the real time that passed since the last call, at most 100 ms: the app's clock never
     * runs ahead of the wall clock, so replies from sockets and threads arrive before the app looks for them. After
     * the phone itself was busy (drawing a screen), the app's clock falls behind instead of catching up in a burst.
     */
    public void tick() {
        if (ended) return;
        long now = System.nanoTime();
        long ms = Math.min(100, (now - lastReal) / 1_000_000);
        lastReal = now;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        settle();
    }

    /** Waits this long in real time, keeping the app's clock and looper going. */
    public void waitFor(double seconds) {
        long end = System.nanoTime() + (long) (seconds * 1e9);
        while (System.nanoTime() < end) {
            try {
                Thread.sleep(Math.max(1, Math.min(100, (end - System.nanoTime()) / 1_000_000)));
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
                return;
            }
            tick();
        }
        tick();
    }

    /** Waits in real time until the condition holds, at most this long; tells whether it came. */
    public boolean waitUntil(java.util.function.BooleanSupplier condition, double seconds) {
        long end = System.nanoTime() + (long) (seconds * 1e9);
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) return false;
            waitFor(0.1);
        }
        return true;
    }

    private android.net.wifi.WifiManager wifi() {
        return (android.net.wifi.WifiManager) app.getSystemService(android.content.Context.WIFI_SERVICE);
    }

    // ---- the screen ----

    /** The dialogs showing, each once, the one shown last at the end. */
    private List<Dialog> dialogs() {
        List<Dialog> dialogs = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // an activity's dialogs are in its window: under a later screen, and gone with it once it is finished
            android.content.Context owner = d.getContext();
            while (!(owner instanceof Activity) && owner instanceof android.content.ContextWrapper) owner = ((android.content.ContextWrapper) owner).getBaseContext();
            if (owner instanceof Activity && (owner != top() || ((Activity) owner).isFinishing() || ((Activity) owner).isDestroyed())) continue;
            dialogs.remove(d);
            if (d.isShowing() && d.getWindow() != null) dialogs.add(d);
        }
        return dialogs;
    }

    private List<View> roots() {
        List<View> roots = new ArrayList<>();
        for (Dialog d : dialogs()) roots.add(0, d.getWindow().getDecorView());
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        if (popup != null && popup.isShowing() && popup.getContentView() != null) roots.add(0, popup.getContentView());
        if (top() != null) roots.add(top().getWindow().getDecorView());
        return roots;
    }

    private static void collect(View v, List<View> into) {
        if (v.getVisibility() != View.VISIBLE) return;
        into.add(v);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), into);
        }
    }

    public List<View> shown() {
        List<View> views = new ArrayList<>();
        for (View root : roots()) collect(root, views);
        return views;
    }

    public String idName(View v) {
        if (v.getId() == View.NO_ID) return null;
        try {
            return v.getResources().getResourceEntryName(v.getId());
        } catch (RuntimeException ex) {
            return null;
        }
    }

    /**
     * The view named ID or ID#N (the N-th shown view with that id, from 0); views of the top dialog come first.
     * ID/K is the K-th part inside it (from 0), for parts that have no id of their own (the days of a week row).
     */
    public View find(String ref) {
        int slash = ref.lastIndexOf('/');
        if (slash >= 0) return ((ViewGroup) find(ref.substring(0, slash))).getChildAt(Integer.parseInt(ref.substring(slash + 1)));
        String name = ref;
        int n = 0;
        int hash = ref.indexOf('#');
        if (hash >= 0) {
            name = ref.substring(0, hash);
            n = Integer.parseInt(ref.substring(hash + 1));
        }
        for (View v : shown()) {
            if (name.equals(idName(v)) && n-- == 0) return v;
        }
        throw new IllegalArgumentException("no shown view " + ref);
    }

    public void print() {
        Activity top = top();
        out.println("== " + (top == null ? "(no activity)" : top.getClass().getSimpleName()));
        for (View v : shown()) {
            String id = idName(v);
            String text = v instanceof TextView ? ((TextView) v).getText().toString() : null;
            if (id == null && (text == null || text.isEmpty())) continue;
            StringBuilder line = new StringBuilder("  ").append(id == null ? "-" : id).append(' ').append(v.getClass().getSimpleName());
            if (text != null && !text.isEmpty()) line.append(" \"").append(text.replace('\n', ' ')).append('"');
            if (v instanceof ImageView && ((ImageView) v).getDrawable() != null) {
                int res = shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId();
                if (res > 0) line.append(" <").append(v.getResources().getResourceEntryName(res)).append('>');
            }
            if (v instanceof Checkable) line.append(((Checkable) v).isChecked() ? " [x]" : " [ ]");
            if (v instanceof ProgressBar && !((ProgressBar) v).isIndeterminate()) {
                line.append(" (").append(((ProgressBar) v).getProgress()).append('/').append(((ProgressBar) v).getMax()).append(')');
            }
            if (!v.isEnabled()) line.append(" disabled");
            out.println(line);
        }
        for (Dialog d : dialogs()) out.println("  [dialog " + d.getClass().getSimpleName() + "]");
        CharSequence toast = ShadowToast.getTextOfLatestToast();
        if (toast != null) out.println("  toast: " + toast);
        for (StatusBarNotification n : notifications()) {
            android.os.Bundle extras = n.getNotification().extras;
            out.println("  notification: " + extras.getCharSequence(Notification.EXTRA_TITLE) + " | " + extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        screenshot();
    }

    /** Writes the screen (activity, then each shown dialog and popup over it) to target/screens/NNN-Activity.png. */
    public void screenshot() {
        Activity top = top();
        if (top == null) return;
        View decor = top.getWindow().getDecorView();
        int w = Math.max(1, decor.getWidth());
        int h = Math.max(1, decor.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        decor.draw(canvas);
        List<View> overlays = roots();
        overlays.remove(decor);
        for (int i = overlays.size() - 1; i >= 0; i--) {
            View v = overlays.get(i);
            if (v.getWidth() == 0) continue;
            canvas.drawColor(0x66000000);
            canvas.save();
            canvas.translate((w - v.getWidth()) / 2f, (h - v.getHeight()) / 2f);
            v.draw(canvas);
            canvas.restore();
        }
        File dir = new File("target/screens");
        dir.mkdirs();
        File file = new File(dir, String.format("%03d-%s.png", ++screens, top.getClass().getSimpleName()));
        try (FileOutputStream png = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        } catch (java.io.IOException ex) {
            out.println("(no screenshot: " + ex + ")");
        }
    }

    // ---- the system's other parts: notifications, links, Firebase, recent apps ----

    /** The app's notifications shown in the status bar, oldest first. */
    public List<StatusBarNotification> notifications() {
        return java.util.Arrays.asList(((NotificationManager) app.getSystemService(android.content.Context.NOTIFICATION_SERVICE)).getActiveNotifications());
    }

    /** Hands an intent to the app's service whose filter takes the action, as Firebase's client does. */
    private void firebase(Intent intent, String filterAction) {
        ResolveInfo info = app.getPackageManager().resolveService(new Intent(filterAction).setPackage(app.getPackageName()), 0);
        intent.setComponent(new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name));
        startService(intent);
    }

    /**
     * The user swipes the app's task away in the recent apps: its activities go, each started service that does
     * not stop with the task hears of it (onTaskRemoved), the others stop; then the system ends the app's process.
     */
    private void removeTask() {
        Intent root = stack.isEmpty() ? null : stack.get(0).activity.getIntent();
        for (Entry e : stack) e.activity.finish();
        removeFinished();
        for (ServiceController<? extends Service> s : services.values()) {
            ServiceInfo info;
            try {
                info = app.getPackageManager().getServiceInfo(new ComponentName(app, s.get().getClass()), 0);
            } catch (PackageManager.NameNotFoundException ex) {
                throw new IllegalStateException(ex);
            }
            if ((info.flags & ServiceInfo.FLAG_STOP_WITH_TASK) != 0) s.destroy();
            else s.get().onTaskRemoved(root);
        }
        shadowOf(Looper.getMainLooper()).idle();
        services.clear();
        ended = true;
        out.println("(the app's task is removed; the system ends its process)");
    }

    // ---- commands ----

    /**
     * Runs one command line: tap ID, hold ID, press ID SECONDS, swipe ID left|right, type ID TEXT, pick ID N, set ID N, back, wait SECONDS;
     * push JSON, token TOKEN, notification N, open URL, close.
     */
    public void command(String line) {
        String[] words = line.trim().split(" ", 3);
        if (words[0].isEmpty() || words[0].startsWith("#")) return;
        switch (words[0]) {
            case "tap": {
                // a touch on a part that takes no click falls through to the part under it; a disabled part takes it
                // and does nothing; while a dialog is up, the screen and the dialogs under it take no touch
                View v = find(words[1]);
                List<View> roots = roots();
                List<Dialog> dialogs = dialogs();
                if (!dialogs.isEmpty() && roots.indexOf(v.getRootView()) > roots.indexOf(dialogs.get(dialogs.size() - 1).getWindow().getDecorView())) {
                    out.println("(a dialog is over " + words[1] + ": the tap reaches only the dialog)");
                    break;
                }
                while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
                if (v.isEnabled()) v.performClick();
                break;
            }
            case "hold": {
                View v = find(words[1]);
                while (!v.isLongClickable() && v.getParent() instanceof View) v = (View) v.getParent();
                if (v.isEnabled()) v.performLongClick();
                break;
            }
            case "press": {
                // a finger put down on the part, held there for the seconds given, and lifted (a disabled part: nothing)
                View v = find(words[1]);
                if (!v.isEnabled()) break;
                long t = SystemClock.uptimeMillis();
                v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, v.getWidth() / 2f, v.getHeight() / 2f, 0));
                waitFor(Double.parseDouble(words[2]));
                t = SystemClock.uptimeMillis();
                v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, v.getWidth() / 2f, v.getHeight() / 2f, 0));
                break;
            }
            case "swipe": {
                // a finger drawn across the middle of the part, four fifths of its width, in a tenth of a second; on the
                // activity's window the activity gets it first (window coordinates), as a screen hands it on
                View v = find(words[1]);
                boolean left = "left".equals(words[2].trim());
                int[] at = new int[2];
                boolean window = top() != null && v.getRootView() == top().getWindow().getDecorView();
                if (window) v.getLocationInWindow(at);
                float y = at[1] + v.getHeight() / 2f, from = at[0] + v.getWidth() * (left ? 0.9f : 0.1f), to = at[0] + v.getWidth() * (left ? 0.1f : 0.9f);
                long t = SystemClock.uptimeMillis();
                MotionEvent[] moves = {MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0),
                        MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, (from + to) / 2, y, 0),
                        MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, to, y, 0)};
                for (MotionEvent e : moves) {
                    if (window) top().dispatchTouchEvent(e);
                    else v.dispatchTouchEvent(e);
                }
                break;
            }
            case "type":
                ((TextView) find(words[1])).setText(words.length > 2 ? words[2] : "");
                break;
            case "pick": {
                AdapterView<?> list = (AdapterView<?>) find(words[1]);
                int position = Integer.parseInt(words[2].trim());
                View row = list.getChildAt(position - list.getFirstVisiblePosition());
                // a row whose adapter set its own click listener (no item listener) takes the tap itself
                if (!list.performItemClick(row, position, list.getItemIdAtPosition(position))) row.performClick();
                break;
            }
            case "set": {
                View v = find(words[1]);
                int value = Integer.parseInt(words[2].trim());
                if (v instanceof AbsSeekBar && v.getWidth() > 0) {
                    // a finger put down on the bar where the value lies and lifted again (down a bar drawn upright)
                    AbsSeekBar bar = (AbsSeekBar) v;
                    float f = (value - bar.getMin()) / (float) Math.max(1, bar.getMax() - bar.getMin());
                    boolean upright = bar.getHeight() > bar.getWidth();
                    float x = upright ? bar.getWidth() / 2f
                            : bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * f;
                    float y = upright ? bar.getHeight() * f : bar.getHeight() / 2f;
                    long t = SystemClock.uptimeMillis();
                    bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
                    bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, y, 0));
                    bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, y, 0));
                } else if (v instanceof ProgressBar) {
                    ((ProgressBar) v).setProgress(value);
                } else {
                    // a picker turned by a finger: its scroll starts (state 1), its value changes, it rests (state 0); its listeners hear it
                    try {
                        java.lang.reflect.Method scroll = v.getClass().getDeclaredMethod("onScrollStateChange", int.class);
                        java.lang.reflect.Method turn = v.getClass().getDeclaredMethod("setValueInternal", int.class, boolean.class);
                        scroll.setAccessible(true);
                        turn.setAccessible(true);
                        scroll.invoke(v, 1);
                        turn.invoke(v, value, true);
                        scroll.invoke(v, 0);
                    } catch (ReflectiveOperationException ex) {
                        throw new IllegalArgumentException(words[1] + " takes no value");
                    }
                }
                break;
            }
            case "back": {
                List<Dialog> dialogs = dialogs();
                if (!dialogs.isEmpty()) {
                    dialogs.get(dialogs.size() - 1).onBackPressed();
                } else if (top() != null) {
                    top().onBackPressed();
                }
                break;
            }
            case "wait":
                waitFor(Double.parseDouble(words[1]));
                break;
            case "ap": {
                // an access point comes into range: the Wi-Fi scans see it from now on
                android.net.wifi.ScanResult ap = new android.net.wifi.ScanResult();
                ap.BSSID = words[1];
                ap.SSID = words[2];
                ap.frequency = 2437;
                List<android.net.wifi.ScanResult> aps = new ArrayList<>(wifi().getScanResults());
                aps.add(ap);
                shadowOf(wifi()).setScanResults(aps);
                break;
            }
            case "camera":
                // a QR code of the text (as a share screen shows it) held before the camera; no text: nothing
                host.ShadowCameraHost.show(words.length < 2 ? null : cn.bingoogolapple.qrcode.zxing.QRCodeEncoder
                        .syncEncodeQRCode(line.trim().substring(7), 400, Color.BLACK, Color.WHITE, null));
                break;
            case "push": {
                // a message from Firebase's server, its notification as FCM's JSON (icon, title_loc_key, title_loc_args,
                // body_loc_key, body_loc_args, click_action), handed to the app's messaging service
                Intent push = new Intent("com.google.firebase.MESSAGING_EVENT");
                try {
                    org.json.JSONObject json = new org.json.JSONObject(line.trim().substring(4));
                    for (java.util.Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        org.json.JSONArray array = json.optJSONArray(key);
                        if (array == null) {
                            push.putExtra(key, json.getString(key));
                            continue;
                        }
                        String[] values = new String[array.length()];
                        for (int i = 0; i < values.length; i++) values[i] = array.getString(i);
                        push.putExtra(key, values);
                    }
                } catch (org.json.JSONException ex) {
                    throw new IllegalArgumentException(ex);
                }
                firebase(push, "com.google.firebase.MESSAGING_EVENT");
                break;
            }
            case "token":
                // Firebase's server gives the app a new token: the instance-id service and the messaging service hear of it
                System.setProperty("firebase.token", words[1]);
                firebase(new Intent("com.google.firebase.INSTANCE_ID_EVENT"), "com.google.firebase.INSTANCE_ID_EVENT");
                firebase(new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", words[1]), "com.google.firebase.MESSAGING_EVENT");
                break;
            case "notification": {
                // a tap on the N-th notification in the status bar (from 0): its intent is sent; an auto-cancel one goes
                StatusBarNotification n = notifications().get(Integer.parseInt(words[1]));
                try {
                    n.getNotification().contentIntent.send();
                } catch (android.app.PendingIntent.CanceledException ex) {
                    throw new IllegalStateException(ex);
                }
                if ((n.getNotification().flags & Notification.FLAG_AUTO_CANCEL) != 0) {
                    ((NotificationManager) app.getSystemService(android.content.Context.NOTIFICATION_SERVICE)).cancel(n.getTag(), n.getId());
                }
                break;
            }
            case "open": {
                // a link tapped in another app (a browser): the app's activity for its scheme opens
                Intent view = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(words[1])).addCategory(Intent.CATEGORY_BROWSABLE);
                start(view.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), null, -1);
                break;
            }
            case "close":
                removeTask();
                break;
            default:
                throw new IllegalArgumentException("unknown command " + words[0]);
        }
    }
}
