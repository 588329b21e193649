// Stand-in for Kongzue's TakePhotoUtil (gallery part): doOpenGallery starts an ACTION_PICK for images for a result;
// onActivityResult turns the picked Uris into file paths (file: Uris as they are, others copied into the cache
// dir), compressed first when COMPRESSED_PICS is set (fit into DEFAULT_MAX_WIDTH x DEFAULT_MAX_HEIGHT, written as
// DEFAULT_PIC_TYPE at DEFAULT_QUALITY), and hands them to ReturnPhoto.onGetPhotos (onError on failure).
package com.kongzue.takephoto;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * getInstance keeps one shared instance and replaces it when asked for with a different activity,
 * which drops any ReturnPhoto set before. onActivityResult ignores other request codes, results
 * that are not RESULT_OK, null data and a missing ReturnPhoto. The first IOException from copying
 * or compressing goes to onError, and then no paths are delivered.
 */
public class TakePhotoUtil {
    private static final int REQUEST_PICK = 0x7001;

    public static boolean ALLOW_MULTIPLE = false;
    public static boolean COMPRESSED_PICS = false;
    public static int DEFAULT_QUALITY = 90;
    public static int DEFAULT_MAX_WIDTH = 1080;
    public static int DEFAULT_MAX_HEIGHT = 1080;
    public static Bitmap.CompressFormat DEFAULT_PIC_TYPE = Bitmap.CompressFormat.JPEG;

    private static TakePhotoUtil instance;

    private final Activity activity;
    private ReturnPhoto returnPhoto;

    private TakePhotoUtil(Activity activity) {
        this.activity = activity;
    }

    public static TakePhotoUtil getInstance(Activity activity) {
        if (instance == null || instance.activity != activity) {
            instance = new TakePhotoUtil(activity);
        }
        return instance;
    }

    public void setReturnPhoto(ReturnPhoto returnPhoto) {
        this.returnPhoto = returnPhoto;
    }

    public void doOpenGallery() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, ALLOW_MULTIPLE);
        activity.startActivityForResult(intent, REQUEST_PICK);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_PICK || resultCode != Activity.RESULT_OK || data == null || returnPhoto == null) {
            return;
        }
        List<Uri> uris = new ArrayList<>();
        ClipData clipData = data.getClipData();
        if (clipData != null) {
            for (int i = 0; i < clipData.getItemCount(); i++) {
                uris.add(clipData.getItemAt(i).getUri());
            }
        } else if (data.getData() != null) {
            uris.add(data.getData());
        }
        try {
            String[] paths = new String[uris.size()];
            for (int i = 0; i < paths.length; i++) {
                paths[i] = COMPRESSED_PICS ? compress(toFile(uris.get(i), i)) : toFile(uris.get(i), i);
            }
            returnPhoto.onGetPhotos(paths);
        } catch (IOException e) {
            returnPhoto.onError(e);
        }
    }

    public Bitmap getBitmapFromUri(String path) {
        try {
            return decode(path);
        } catch (IOException e) {
            return null;
        }
    }

    // read through our own stream: BitmapFactory.decodeFile's close needs reflective access to FileDescriptor
    // on a desktop JVM
    private static Bitmap decode(String path) throws IOException {
        try (InputStream in = new FileInputStream(path)) {
            return BitmapFactory.decodeStream(in);
        }
    }

    private String toFile(Uri uri, int index) throws IOException {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        File file = new File(activity.getCacheDir(), "pick_" + System.currentTimeMillis() + "_" + index);
        try (InputStream in = activity.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            if (in == null) {
                throw new IOException("cannot open " + uri);
            }
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        }
        return file.getPath();
    }

    private String compress(String path) throws IOException {
        Bitmap bitmap = decode(path);
        if (bitmap == null) {
            throw new IOException("not an image: " + path);
        }
        float scale = Math.min(1f, Math.min((float) DEFAULT_MAX_WIDTH / bitmap.getWidth(),
                (float) DEFAULT_MAX_HEIGHT / bitmap.getHeight()));
        if (scale < 1f) {
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                    Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
        }
        File file = new File(activity.getCacheDir(), "compressed_" + System.currentTimeMillis() + "_"
                + new File(path).getName() + "." + DEFAULT_PIC_TYPE.name().toLowerCase());
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(DEFAULT_PIC_TYPE, DEFAULT_QUALITY, out);
        }
        return file.getPath();
    }

    public interface ReturnPhoto {
        void onGetPhotos(String[] photos);

        void onError(Exception e);
    }
}
