/*
 * Shows the current gateway as a QR code with its name drawn near the bottom, and lets the user
 * save that image to external storage. onCreate reads the POSITION extra into the inherited
 * eBEE_position and loads every gateway row once. onResume finds the row whose parsed DID matches
 * the inherited eBEE_gateway, then encodes its provideStr() on an AsyncTask as a 200 dp QR code
 * with the app icon as logo. The code is then centered on a white 300 dp square with the name
 * drawn on it. Saving hands the displayed bitmap to ExternalStorage, whose callback asks the media
 * scanner to index the file and then shows a toast.
 */
package tw.com.ralmefen.bncblegateway.UI;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextPaint;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.bingoogolapple.qrcode.core.BGAQRCodeUtil;
import cn.bingoogolapple.qrcode.zxing.QRCodeEncoder;

import java.util.ArrayList;

import tw.com.ralmefen.bncblegateway.Bltc_eBEEActivity;
import tw.com.ralmefen.bncblegateway.Database.DBItem;
import tw.com.ralmefen.bncblegateway.Database.EBEEDB;
import tw.com.ralmefen.bncblegateway.ExternalStorage.ExternalStorage;
import tw.com.ralmefen.bncblegateway.R;
import tw.com.ralmefen.bncblegateway.eBEEApplication;
import tw.com.ralmefen.bncblegateway.model.GatewayItem;
import tw.com.ralmefen.bncblegateway.model.ShowMessenge;

public class BltcQRCodeShareActivity extends Bltc_eBEEActivity implements View.OnClickListener {

    private ImageView imgBack;
    private ImageView imgQRCode;
    private TextView deviceNametxv;

    /**
     * Holds the most recently created instance until it is destroyed; getActivity returns it
     * while it is finishing.
     */
    private static Activity _Activity;
    private Context mContext;
    private EBEEDB eBEEDB;
    private ArrayList<DBItem> dbItems;
    private DBItem dbItem;

    private RelativeLayout saveQRCodeBtn;
    private ExternalStorage externalStorage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bltc_qrcode_share);
        // Defaults to 0 when the caller gives no position.
        eBEE_position = getIntent().getIntExtra("POSITION", 0);

        mContext = this;
        // Published for getActivity; onDestroy clears it only if it still points at this instance.
        _Activity = this;

        eBEEDB = new EBEEDB(this);
        dbItem = new DBItem();
        // Loaded once here; onResume searches this snapshot, so rows added later are not seen
        // until the activity is recreated.
        dbItems = eBEEDB.getGateway();

        imgBack = (ImageView) findViewById(R.id.image_back);
        imgBack.setOnClickListener(this);

        deviceNametxv = (TextView) findViewById(R.id.qrcode_txv);
        imgQRCode = (ImageView) findViewById(R.id.image_share_qrcode);

        saveQRCodeBtn = (RelativeLayout) findViewById(R.id.save_image_btn);
        saveQRCodeBtn.setOnClickListener(this);

        externalStorage = new ExternalStorage();
        externalStorage.setExternalStorageCallback(new ExternalStorage.ExternalStorageCallback() {
            @Override
            public void getFilePath(String path) {
                // scanFile takes a String array, so the single saved path is wrapped in one.
                ArrayList<String> pathArray = new ArrayList<>();
                pathArray.add(path);
                String[] fileOfStringArray = pathArray.toArray(new String[pathArray.size()]);
                MediaScannerConnection.scanFile(BltcQRCodeShareActivity.this, fileOfStringArray, null,
                        new MediaScannerConnection.OnScanCompletedListener() {
                            @Override
                            public void onScanCompleted(String path, Uri uri) {
                                // The scan-complete callback is not tied to the main thread, so
                                // the toast is posted to it.
                                runOnUiThread(() -> {
                                    ShowMessenge.showToastMessengeSHORT(mContext, getString(R.string.gateway_qrcode_share_message));
                                });
                            }
                        });
            }

            @Override
            public void fail() {
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // When no gateway is set, neither the name nor the QR code is shown.
        if (eBEE_gateway != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    deviceNametxv.setText(eBEE_gateway.mName);
                }
            });

            GatewayItem gatewayItem = null;

            // Linear search by DID in which the first match wins; if nothing matches, no QR code
            // is generated.
            for (int i = 0; i < dbItems.size(); i++) {
                GatewayItem parsedItem = dbItem.getGatewayJsonParse(dbItems.get(i));
                if (parsedItem.mDID.equals(eBEE_gateway.mDID)) {
                    gatewayItem = parsedItem;
                    break;
                }
            }
            if (gatewayItem != null) {
                GatewayItem finalGateway = gatewayItem;
                new AsyncTask<Void, Void, Bitmap>() {
                    @Override
                    protected Bitmap doInBackground(Void... params) {
                        Bitmap logo = BitmapFactory.decodeResource(getResources(), R.drawable.icon_ebee);
                        // The QR side is 200 dp in pixels; for example, at density 2.0 it is 400
                        // px, with the app icon drawn as the center logo.
                        return QRCodeEncoder.syncEncodeQRCode(finalGateway.provideStr(), BGAQRCodeUtil.dp2px(BltcQRCodeShareActivity.this, 200), Color.BLACK, Color.WHITE, logo);
                    }

                    @Override
                    protected void onPostExecute(Bitmap bitmap) {
                        if (bitmap != null) {
                            // Pads the code onto a 300 dp white square; at density 2.0 that is a
                            // 600 px canvas around a 400 px code.
                            Bitmap whiteBorderBitmap = addWhiteBorder(bitmap, 300);
                            Bitmap bitmapWithText = createImage(whiteBorderBitmap, bitmap, eBEE_gateway.mName, BltcQRCodeShareActivity.this);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    imgQRCode.setImageBitmap(bitmapWithText);
                                }
                            });
                        }
                    }
                }.execute();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Leaves the field alone if a newer instance has already replaced it.
        if (_Activity == this) {
            _Activity = null;
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.image_back:
                onBackPressed();
                break;
            case R.id.save_image_btn:
                saveImage();
                break;
        }
    }

    private void saveImage() {
        // Saves exactly what is displayed, including the white border and the drawn name, under
        // the gateway's name.
        BitmapDrawable bitmapDrawable = (BitmapDrawable) imgQRCode.getDrawable();
        Bitmap bitmap = bitmapDrawable.getBitmap();

        externalStorage.startWriteExternal(bitmap, eBEE_gateway.mName, getString(R.string.app_name));
    }

    private Bitmap addWhiteBorder(Bitmap bmp, int borderSize) {
        // Both dimensions use this one size, so the result is always square.
        int borderSizePx = (int) convertDpToPixel(borderSize, this);
        Bitmap bmpWithBorder = Bitmap.createBitmap(borderSizePx, borderSizePx, bmp.getConfig());
        Canvas canvas = new Canvas(bmpWithBorder);
        canvas.drawColor(Color.WHITE);
        // The subtraction is integer division before the float conversion; for example, (601 -
        // 400) / 2 gives 100, not 100.5.
        float offset = (borderSizePx - bmp.getHeight()) / 2;
        canvas.drawBitmap(bmp, offset, offset, null);
        return bmpWithBorder;
    }

    private Bitmap createImage(Bitmap scaleBmp, Bitmap bmp, String text, Context context) {
        float widthScale = (float) scaleBmp.getWidth() / scaleBmp.getWidth();
        float heightScale = (float) scaleBmp.getHeight() / scaleBmp.getHeight();
        // Draws on a mutable copy, so the bitmap passed in is left unchanged.
        Bitmap dest = scaleBmp.copy(scaleBmp.getConfig(), true);
        Canvas cs = new Canvas(dest);
        cs.setBitmap(dest);
        TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.BLACK);
        textPaint.setTextSize(getResources().getDimension(R.dimen.normal_text_small_size_2));

        // Centers using the on-screen TextView's size rather than the measured text. For example,
        // with a 600 px canvas and a 300x80 px view, x = 300 - 150 = 150 and the baseline is y =
        // 600 - 20 = 580.
        float xPos = ((scaleBmp.getWidth() * widthScale) / 2f) - (deviceNametxv.getWidth() / 2f);
        float yPos = ((scaleBmp.getHeight() * heightScale)) - (deviceNametxv.getHeight() / 4f);
        cs.drawText(text, xPos, yPos, textPaint);

        cs.save();
        cs.restore();

        return dest;
    }

    /**
     * Divides by density and rounds; for example, 301 px at density 2.0 gives 150.5 and rounds to
     * 151 dp.
     */
    public static int convertPxToDp(int px) {
        return Math.round(px / eBEEApplication.getAppResources().getDisplayMetrics().density);
    }

    public static Activity getActivity() {
        return _Activity;
    }

    /**
     * For example, 300 dp at density 2.0 gives 600 px.
     */
    public static float convertDpToPixel(float dp, Context context) {
        return dp * getDensity(context);
    }

    public static float getDensity(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }
}
