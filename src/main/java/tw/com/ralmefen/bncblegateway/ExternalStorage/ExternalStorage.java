/*
 * Writes bitmaps as JPEG files, and moves or deletes video files, inside folders under the public
 * DCIM directory. It also reads and writes cache images at paths the caller gives.
 * getExternalStoragePublicDir resolves DCIM/<name>, and the photo, snapshot, temp, rename and
 * file-list methods all build on it. The photo and snapshot writes report through the optional
 * ExternalStorageCallback: getFilePath gets the written path, and fail is called on error. The
 * callback must be set before a write, or results go unreported. Generated names append a
 * yyyyMMdd_kkmmss stamp, so two writes with the same prefix in the same second target the same
 * file.
 */
package tw.com.ralmefen.bncblegateway.ExternalStorage;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.text.format.DateFormat;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Calendar;

import tw.com.ralmefen.bncblegateway.model.ShowMessenge;

public class ExternalStorage {

    private ExternalStorageCallback externalStorageCallback;
    /**
     * Receiver for write results. Only startWriteExternal and startSnapshotWrite call it, and on
     * the calling thread.
     */
    public interface ExternalStorageCallback{
        void getFilePath(String path);
        void fail();
    }

    /**
     * Null is allowed, and every call site checks for it before invoking.
     */
    public void setExternalStorageCallback(ExternalStorageCallback externalStorageCallback) {
        this.externalStorageCallback = externalStorageCallback;
    }

    /**
     * When storage is not mounted writable, the readability result is discarded. Nothing is
     * written and fail is called.
     */
    public void startWriteExternal(Bitmap bitmap, String correctPath, String filename){
        if (isExternalStorageWritable()){
            startPhotoWrite(bitmap, correctPath, filename);
        }else{
            isExternalStorageReadable();
            if(externalStorageCallback != null){
                externalStorageCallback.fail();
            }
        }
    }

    /**
     * Only MEDIA_MOUNTED counts as writable, so read-only media sends startWriteExternal to the
     * fail branch.
     */
    private boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    private boolean isExternalStorageReadable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state) ) {
            return true;
        }
        return false;
    }
    /**
     * Resolves DCIM/<correctFilename> and creates it with mkdir only when DCIM already exists.
     * mkdir makes one level, so a nested name needs its parents present, and its result is not
     * checked. When DCIM is missing, the returned File points at a folder that does not exist.
     */
    public File getExternalStoragePublicDir(String correctFilename){
        File EPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        if(EPath.exists())
        {
            File file = new File(EPath, correctFilename);
            if(!file.exists()){
                file.mkdir();
            }
            return file;
        }

        File file = new File(EPath, correctFilename);

        return file;
    }

    /**
     * The arguments are used in reverse of their names. correctPath becomes the file-name prefix
     * and correctFilename the DCIM folder. For example, prefix "cam" and folder "App" give
     * DCIM/App/cam_<stamp>.jpg.
     */
    private void startPhotoWrite(Bitmap bitmap, String correctPath, String correctFilename){

        File file = getExternalStoragePublicDir(correctFilename);
        CharSequence s = DateFormat.format("yyyyMMdd_kkmmss", Calendar.getInstance().getTime());
        String filename = correctPath + "_" + s + ".jpg";
        file = new File(file.getPath(), filename);

        // The path is reported only after the JPEG is written and closed. If the write fails,
        // fail is called instead.
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            // Uses quality 100. The boolean returned by compress is not checked, so only an
            // exception leads to fail.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            fos.close();
            // Setting fos to null after the close stops the finally block from closing the stream
            // a second time.
            fos = null;
        }catch (Exception e){
            ShowMessenge.DbgLogWarm(this.getClass().getSimpleName(), "***********************photo write error******************");
            e.printStackTrace();
            ShowMessenge.DbgLogWarm(this.getClass().getSimpleName(), "***********************photo write error******************");
            if(externalStorageCallback != null){
                externalStorageCallback.fail();
            }
            return;
        }finally {
            if(fos != null){
                try { fos.close(); } catch (IOException ignored) { }
            }
        }

        if(externalStorageCallback != null){
            externalStorageCallback.getFilePath(file.getPath());
        }



    }


    /**
     *
     * @param bitmap
     * @param correctPath   folder name under DCIM
     */
    public void startSnapshotWrite(Bitmap bitmap, String prefix, String correctPath){
        // Compresses the whole image into memory first, then copies it to the file in 1024-byte
        // chunks. It does not check storage state, so an unmounted volume shows up as
        // FileNotFoundException and then fail.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG,100,bos);
        byte[] bitmapdata = bos.toByteArray();
        ByteArrayInputStream inputStream = new ByteArrayInputStream(bitmapdata);
        File file = getExternalStoragePublicDir(correctPath);

        CharSequence s = DateFormat.format("yyyyMMdd_kkmmss", Calendar.getInstance().getTime());
        String filename = prefix + "_" + s + ".jpg";
        file = new File(file.getPath(), filename);

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            byte[] buffer = new byte[1024];
            int read = 0;
            // ByteArrayInputStream returns -1 at the end, which ends the loop. The > 0 test also
            // stops on a zero-length read.
            while ((read = inputStream.read(buffer)) > 0) {
                fos.write(buffer, 0, read);
            }

            inputStream.close();
            fos.close();
            fos = null;
            // As in startPhotoWrite, the path is reported only after both streams closed without
            // error.
            if(externalStorageCallback != null){
                externalStorageCallback.getFilePath(file.getPath());
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            if(externalStorageCallback != null){
                externalStorageCallback.fail();
            }
        } catch (IOException e) {
            e.printStackTrace();
            if(externalStorageCallback != null){
                externalStorageCallback.fail();
            }
        } finally {
            if(fos != null){
                try { fos.close(); } catch (IOException ignored) { }
            }
        }



    }
    /**
     * The File constructor takes correctFilename as the parent directory and correctPath as the
     * child name.
     */
    public boolean checkCacheFileExist(String correctFilename, String correctPath){
        File file = new File(correctFilename, correctPath);
        if(file!=null && file.exists())     return true;
        else return false;
    }

    /**
     * Uses the same parent and child pairing as checkCacheFileExist. On any error the partly
     * written file is deleted and the error is only logged. No callback is used.
     */
    public void startCacheWrite(Bitmap bitmap, String correctFilename, String correctPath){
        File file = new File(correctFilename, correctPath);
        try {
            FileOutputStream fos = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            fos.close();
        }catch (Exception e){
            ShowMessenge.DbgLogWarm(this.getClass().getSimpleName(), "***********************photo write error******************");
            e.printStackTrace();
            file.delete();
            ShowMessenge.DbgLogWarm(this.getClass().getSimpleName(), "***********************photo write error******************");
        }
    }

    /**
     * BitmapFactory.decodeFile returns null when the file is missing or cannot be decoded, so
     * callers must handle null.
     */
    public Bitmap getCacheFile(String correctFilename, String correctPath){
        File file = new File(correctFilename, correctPath);
        return BitmapFactory.decodeFile(file.getPath());
    }

    /**
     * Resolves DCIM/<name>/temp and creates it if absent. getFileList and deleteFileList read from
     * this folder.
     */
    public File getAppTempPath(String correctFilename){
        File file = getExternalStoragePublicDir(correctFilename);
        file = new File(file.getPath() + "/temp");
        if(!file.exists())
            file.mkdir();
        ShowMessenge.DbgLogWarm(this.getClass().getSimpleName(), "getFilePath file path: " + file.getPath());
        return file;
    }


    /**
     * Takes the first entry in DCIM/<name>/temp whose name contains "avi" anywhere and renames it
     * in place to <filename>_<stamp>.avi. The order returned by listFiles is unspecified, so with
     * several matches the chosen file is arbitrary. Returns the string "null" when an exception
     * occurs.
     */
    public String getFileList(String correctFilename, String filename){
        String path = "null";
        File readerFile = getExternalStoragePublicDir(correctFilename);
        FilenameFilter filter = new FilenameFilter() {
            private String[] filter = {"avi"};

            @Override
            public boolean accept(File dir, String filename) {
                for (int i = 0; i < filter.length; i++) {
                    if (filename.indexOf(filter[i]) != -1) {
                        return true;
                    }
                }

                return false;
            }
        };

        try{
            // listFiles returns null when the folder is missing, and the following access then
            // throws. The catch below turns that, or an empty result, into the "null" return.
            File[] files = new File(readerFile.getPath() + "/temp/").listFiles(filter);

            for (int i = 0; i < files.length; i++) {
            }
            CharSequence s = DateFormat.format("yyyyMMdd_kkmmss", Calendar.getInstance().getTime());
            filename = filename + "_" + s + ".avi";
            File renameFile = new File(readerFile.getPath() + "/temp/" + filename);
            // The path is recorded before the rename, and the result of renameTo is not checked,
            // so this target path is returned either way.
            path = renameFile.getPath();
            files[0].renameTo(renameFile);
            files[0].delete();
        }catch (Exception e){
            ShowMessenge.DbgLogWarm(this.getClass().getSimpleName(), "***********************get file list error******************");
            e.printStackTrace();
            ShowMessenge.DbgLogWarm(this.getClass().getSimpleName(), "***********************get file list error******************");
        }
        return path;
    }

    /**
     * Moves the file at path to DCIM/<correctFilename>/<filename>_<time>.mp4. The string "null" is
     * returned when an exception is thrown or the move fails; the original file is then kept.
     */
    public String renameFile(String path, String correctFilename,String filename){
        String resultPath = "null";
        try{
            File oldfile = new File(path);
            CharSequence s = DateFormat.format("yyyyMMdd_kkmmss", Calendar.getInstance().getTime());
            filename = filename + "_" + s + ".mp4";
            // The target is DCIM/<correctFilename>/<filename>_<stamp>.mp4, one level above the
            // temp folder.
            File renameFile = new File(getExternalStoragePublicDir(correctFilename).getPath() + "/" + filename);
            resultPath = renameFile.getPath();
            ShowMessenge.DbgLogWarm(this.getClass().getSimpleName(), "getFileList renameTo file: " + resultPath);
            // File.renameTo can fail, for example when moving across file systems, and the method
            // then returns "null" as its comment describes.
            if(oldfile.renameTo(renameFile)){
                oldfile.delete();
            }else{
                resultPath = "null";
            }
        }catch (Exception e){
            ShowMessenge.DbgLogWarm(this.getClass().getSimpleName(), "***********************get file list error******************");
            e.printStackTrace();
            ShowMessenge.DbgLogWarm(this.getClass().getSimpleName(), "***********************get file list error******************");
        }
        return resultPath;
    }

    /**
     * Deletes every temp entry whose name contains "avi", then tries to remove the temp folder
     * itself. A directory delete only succeeds when it is empty, so other files keep the folder. A
     * missing temp folder makes listFiles return null, and the resulting exception is logged.
     */
    public void deleteFileList(String correctFilename){
        File readerFile = getExternalStoragePublicDir(correctFilename);
        FilenameFilter filter = new FilenameFilter() {
            private String[] filter = {"avi"};

            @Override
            public boolean accept(File dir, String filename) {
                for (int i = 0; i < filter.length; i++) {
                    if (filename.indexOf(filter[i]) != -1) {
                        return true;
                    }
                }

                return false;
            }
        };

        try{
            File[] files = new File(readerFile.getPath() + "/temp/").listFiles(filter);

            for (int i = 0; i < files.length; i++) {
                files[i].delete();
            }
            // getAppTempPath creates the folder again if it is absent, so the delete always
            // targets an existing path.
            File tempFile = getAppTempPath(correctFilename);
            tempFile.delete();
        }catch (Exception e){
            ShowMessenge.DbgLogWarm(this.getClass().getSimpleName(), "***********************get file list error******************");
            e.printStackTrace();
            ShowMessenge.DbgLogWarm(this.getClass().getSimpleName(), "***********************get file list error******************");
        }
    }

    /**
     * The boolean returned by delete is ignored, so a missing path or a failed delete is silent.
     */
    public void deleteFile(String path){
        try {
            File file = new File(path);
            file.delete();
        }catch (Exception e){
            e.printStackTrace();
        }

    }


}
