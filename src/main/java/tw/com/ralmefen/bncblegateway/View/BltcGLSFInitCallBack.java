/*
 * Reports video view setup success or failure and passes on bitmaps.
 */
package tw.com.ralmefen.bncblegateway.View;

import android.graphics.Bitmap;

public interface BltcGLSFInitCallBack {
    void succeed();
    void failed();
    void getBitmap(Bitmap bitmap);
}
