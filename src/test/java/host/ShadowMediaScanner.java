// Host side (the phone), not the app: the media scanner, which under Robolectric never answers
// (its ShadowMediaScannerConnection only records the paths). Each path's OnScanCompletedListener is
// called later on the main looper, with the file's Uri, or null when there is no such file, as the
// scanner does for a file it cannot scan. There is no media store here, so the Uri is the file's own.
package host;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.File;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MediaScannerConnection.class)
public class ShadowMediaScanner {
    @Implementation
    protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
            MediaScannerConnection.OnScanCompletedListener callback) {
        if (callback == null) return;
        Handler main = new Handler(Looper.getMainLooper());
        for (String path : paths) {
            File file = new File(path);
            main.post(() -> callback.onScanCompleted(path, file.isFile() ? Uri.fromFile(file) : null));
        }
    }
}
