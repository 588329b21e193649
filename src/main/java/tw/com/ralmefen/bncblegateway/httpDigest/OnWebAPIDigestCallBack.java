/*
 * Callbacks a digest web client uses to report POST and GET replies, failures, snapshots and
 * recorded photos with their URLs.
 */
package tw.com.ralmefen.bncblegateway.httpDigest;

import android.graphics.Bitmap;

public interface OnWebAPIDigestCallBack {
    void PostCallBack(String mMemo);
    void PostCallBack(String mMemo, String encode);
    void GetCallBack(String mHostURL);
    void Fail(String S);
    void GetSnapshot(Bitmap bitmap);
    void GetRecPhoto(String url, Bitmap bitmap);
}
