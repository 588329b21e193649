// Stand-in for BGA QRCode's BGAQRCodeUtil: dp to pixels with the context's display density.
package cn.bingoogolapple.qrcode.core;

import android.content.Context;

public class BGAQRCodeUtil {

    public static int dp2px(Context context, float dpValue) {
        return (int) (dpValue * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
