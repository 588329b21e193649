/*
 * Shows a live camera preview on a SurfaceView and turns each preview frame into a bitmap rotated
 * by 90 degrees. It looks in each frame for a QR code whose text contains "CMLamp III" or
 * "Gateway", then finishes with RESULT_OK and that text split on "/" under the "QRCODE" extra.
 * When Google Play services are available, frames go to the Firebase ML Kit barcode detector;
 * otherwise the ZXing-based QRCodeDecoder decodes them on an AsyncTask. The surface callbacks own
 * the camera: surfaceCreated opens it, surfaceChanged starts the preview, frame capture and the
 * autofocus loop, and surfaceDestroyed stops and releases it on the handler. The static openCamera
 * flag gates frame conversion, autofocus and result delivery, so clearing it on pause, back or a
 * match makes later frames and detector callbacks do nothing.
 */
package tw.com.ralmefen.bncblegateway.UI;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;

import cn.bingoogolapple.qrcode.zxing.QRCodeDecoder;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.ml.vision.FirebaseVision;
import com.google.firebase.ml.vision.barcode.FirebaseVisionBarcode;
import com.google.firebase.ml.vision.barcode.FirebaseVisionBarcodeDetector;
import com.google.firebase.ml.vision.barcode.FirebaseVisionBarcodeDetectorOptions;
import com.google.firebase.ml.vision.common.FirebaseVisionImage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import tw.com.ralmefen.bncblegateway.R;
import tw.com.ralmefen.bncblegateway.model.CheckGooglePlayService;
import tw.com.ralmefen.bncblegateway.model.ShowMessenge;

public class BltcQRCodeScanActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * True when the Play services check fails; it selects the ZXing path for decoding and for
     * teardown.
     */
    private boolean googleNone;
    private ImageView imgBack;
    private BltcDialogMessage bltcDialogMessage;
    private SurfaceView surfaceView;
    private SurfaceHolder surfaceHolder;
    /**
     * Static, so it is shared by every instance of this activity; onCreate resets it to false.
     */
    private static boolean openCamera;
    private Camera camera;
    private Handler handler;
    /**
     * Self-reposting focus loop, started from surfaceChanged and stopped only by
     * handler.removeCallbacks.
     */
    private Runnable autoFocus;
    private int retry;

    /**
     * The current frame's detector input and pending detection task; rotateMyBitmap drops both
     * before each new frame.
     */
    private FirebaseVisionImage image;
    private FirebaseVisionBarcodeDetector detector;

    private Task<List<FirebaseVisionBarcode>> result;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bltc_qrcode_scan);
        googleNone = !CheckGooglePlayService.checkGooglePlayServicesAvailable();
        if (!googleNone) {
            // Exceptions are printed and ignored, which leaves detector null until the first frame
            // builds one in rotateMyBitmap.
            try {
                FirebaseVisionBarcodeDetectorOptions.Builder builder = new FirebaseVisionBarcodeDetectorOptions.Builder();
                FirebaseVisionBarcodeDetectorOptions options = builder.setBarcodeFormats(
                        FirebaseVisionBarcode.FORMAT_QR_CODE).build();
                detector = FirebaseVision.getInstance().getVisionBarcodeDetector(options);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        ShowMessenge.DbgLog(getClass().getSimpleName(), "googleNone: " + googleNone);

        bltcDialogMessage = new BltcDialogMessage(this);
        handler = new Handler();
        // The static flag may still hold a value from an earlier instance, so it starts false
        // until a camera is actually opened.
        openCamera = false;
        imgBack = (ImageView) findViewById(R.id.image_back);
        imgBack.setOnClickListener(this);
        surfaceView = (SurfaceView) findViewById(R.id.camera_view);
        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(final SurfaceHolder holder) {
                ShowMessenge.DbgLog(getClass().getSimpleName(), "surfaceCreated");
                try {
                    // Camera.open throws RuntimeException when camera 0 is busy or missing; the
                    // flag then stays false and the error dialog finishes the activity.
                    camera = Camera.open(0);
                    openCamera = true;
                } catch (RuntimeException e) {
                    openCamera = false;
                    showCameraError();
                    e.printStackTrace();
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                ShowMessenge.DbgLog(getClass().getSimpleName(), "surfaceChanged");
                try {
                    if (openCamera && camera != null) {
                        // Rotates only the on-screen preview; the frame bytes stay unrotated,
                        // which is why rotateMyBitmap also rotates by 90 degrees.
                        camera.setDisplayOrientation(90);
                        camera.setPreviewDisplay(surfaceHolder);
                        camera.startPreview();
                        // Clears any earlier frame callback before getPreViewImage installs a new
                        // one.
                        camera.setPreviewCallback(null);
                        getPreViewImage();
                        // Starts the autofocus loop; its first focus request runs right away and
                        // later ones run every 2000 ms.
                        handler.post(autoFocus);
                    }
                } catch (IOException e) {
                    openCamera = false;
                    showCameraError();
                    e.printStackTrace();
                }
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                ShowMessenge.DbgLog(getClass().getSimpleName(), "surfaceDestroyed");
                // Cleared first so that frames or detector results already queued are ignored
                // while the teardown waits on the handler.
                openCamera = false;
                if (!googleNone) {
                    // Teardown is posted to the handler, so it runs after work already queued on
                    // the same looper.
                    handler.post(() -> {
                        try {
                            if (camera != null) {
                                // Stops the reposting loop before release, so autoFocus is not
                                // called on a camera that has been released.
                                handler.removeCallbacks(autoFocus);
                                camera.stopPreview();
                                camera.release();
                                camera = null;
                            }
                            if (result != null) {
                                result = null;
                                rotatedBitmap = null;
                                image = null;
                                // Runs only when a detection task exists; it drops the frame
                                // references and then requests garbage collection.
                                System.gc();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    });
                } else {
                    // The ZXing branch also cancels the pending focus and detaches the frame
                    // callback before stopping and releasing the camera.
                    handler.post(() -> {
                        try {
                            if (rotatedBitmap != null) {
                                rotatedBitmap = null;
                                ShowMessenge.DbgLog(getClass().getSimpleName(), "nbmp2 = null");
                            }
                            if (camera != null) {
                                handler.removeCallbacks(autoFocus);
                                camera.cancelAutoFocus();
                                camera.setPreviewCallback(null);
                                camera.stopPreview();
                                camera.lock();
                                synchronized (this) {
                                    camera.release();
                                    camera = null;
                                }
                                ShowMessenge.DbgLog(getClass().getSimpleName(), "camera release");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    });
                }
            }
        });

        autoFocus = new Runnable() {
            @Override
            public void run() {
                if (camera != null && openCamera) {
                    camera.autoFocus((success, camera) -> ShowMessenge.DbgLog(getClass().getSimpleName(), "onAutoFocus"));
                }
                // Reposts itself whether or not the camera is usable, so the loop keeps running
                // until removeCallbacks is called.
                handler.postDelayed(autoFocus, 2000);
            }
        };
    }

    @Override
    protected void onPause() {
        super.onPause();
        ShowMessenge.DbgLog(getClass().getSimpleName(), "onPause");
        // Pausing only clears the flag; onResume sets it again only if the camera is still held
        // and the activity is not finishing.
        openCamera = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (camera != null && !isFinishing()) {
            openCamera = true;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        ShowMessenge.DbgLog(getClass().getSimpleName(), "onStop");
    }

    @Override
    protected void onDestroy() {
        ShowMessenge.DbgLog(getClass().getSimpleName(), "onDestroy");
        // Frame references are cleared on the handler, but the detector is closed right away in
        // this call.
        if (!googleNone) {
            handler.post(() -> {
                try {
                    if (result != null) {
                        result = null;
                        rotatedBitmap = null;
                        image = null;
                        System.gc();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });

            try {
                if (detector != null) {
                    detector.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            handler.post(() -> {
                try {
                    if (rotatedBitmap != null) {
                        rotatedBitmap = null;
                        ShowMessenge.DbgLog(getClass().getSimpleName(), "nbmp2 = null");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.image_back:
                // Clears the flag and detaches frame delivery before finishing, so no frame that
                // arrives later can set RESULT_OK.
                openCamera = false;
                if (camera != null) {
                    camera.setPreviewCallback(null);
                    if (!googleNone && result != null) {
                        result.addOnSuccessListener(null);
                    }
                }
                setResult(RESULT_CANCELED);
                finish();
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            openCamera = false;
            if (camera != null) {
                camera.setPreviewCallback(null);
                if (!googleNone && result != null) {
                    result.addOnSuccessListener(null);
                }
            }
            setResult(RESULT_CANCELED);
            finish();
        }
        // Returns the default handling, so the back key still does its normal work after the
        // result is set.
        return super.onKeyDown(keyCode, event);
    }

    private void getPreViewImage() {
        // Preview frames arrive as NV21 byte arrays at the camera's preview size.
        camera.setPreviewCallback(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera camera) {
                try {
                    if (openCamera) {
                        YuvImage yuvImage = new YuvImage(data, ImageFormat.NV21, camera.getParameters().getPreviewSize().width, camera.getParameters().getPreviewSize().height, null);
                        ShowMessenge.DbgLog(getClass().getSimpleName(), "onPreviewFrame");
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        // Converts NV21 to a Bitmap by compressing the whole frame to JPEG at
                        // quality 80 and decoding it again.
                        yuvImage.compressToJpeg(new Rect(0, 0, camera.getParameters().getPreviewSize().width, camera.getParameters().getPreviewSize().height), 80, baos);
                        Bitmap bmp = BitmapFactory.decodeByteArray(baos.toByteArray(), 0, baos.size());
                        rotateMyBitmap(bmp);
                        baos.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private Bitmap rotatedBitmap;

    /**
     * Rotates each frame by 90 degrees, so a 640x480 frame becomes 480x640, and then starts one
     * decode for it.
     */
    @SuppressLint("StaticFieldLeak")
    public void rotateMyBitmap(Bitmap bmp) {
        if (result != null) {
            result = null;
            rotatedBitmap = null;
            image = null;
            System.gc();
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(90);
        rotatedBitmap = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
        if (!googleNone) {
            image = FirebaseVisionImage.fromBitmap(rotatedBitmap);
            // A fresh QR-only detector is built for every frame and replaces the one held in the
            // field.
            detector = FirebaseVision.getInstance().getVisionBarcodeDetector(new FirebaseVisionBarcodeDetectorOptions.Builder()
                    .setBarcodeFormats(FirebaseVisionBarcode.FORMAT_QR_CODE).build());
            // detectInImage runs asynchronously; the listener runs later and checks openCamera
            // again because the flag may have been cleared in the meantime.
            result = detector.detectInImage(image).addOnSuccessListener(new OnSuccessListener<List<FirebaseVisionBarcode>>() {
                @Override
                public void onSuccess(List<FirebaseVisionBarcode> firebaseVisionBarcodes) {
                    if (openCamera) {
                        ShowMessenge.DbgLog(getClass().getSimpleName(), "onSuccess");
                        String value = "";
                        int count = 0;
                        // Counts only TEXT-type barcodes whose raw value contains one of the two
                        // markers; other barcodes in the frame are ignored.
                        for (FirebaseVisionBarcode barcode : firebaseVisionBarcodes) {
                            int valueType = barcode.getValueType();
                            if (valueType == FirebaseVisionBarcode.TYPE_TEXT) {
                                String rawValue = barcode.getRawValue();
                                ShowMessenge.DbgLog(getClass().getSimpleName(), "rawValue: " + rawValue);
                                if (rawValue.contains("CMLamp III") || rawValue.contains("Gateway")) {
                                    count++;
                                    value = rawValue;
                                }
                            }
                        }
                        // Exactly one matching code is required; with zero or two or more matches
                        // nothing happens and the next frame is tried.
                        if (count == 1) {
                            // The flag and frame callback are cleared before posting, so later
                            // frames and detector results cannot deliver a second result.
                            openCamera = false;
                            if (camera != null) {
                                camera.setPreviewCallback(null);
                            }
                            String finalValue = value;
                            handler.post(() -> {
                                // For example "A/B/C" becomes [A, B, C]; split drops trailing
                                // empty parts, and the fixed-size list is copied into an ArrayList
                                // because the Intent extra needs one.
                                List<String> qrcodeList = Arrays.asList(finalValue.split("/"));
                                ArrayList<String> _qrcodeList = new ArrayList<>();
                                _qrcodeList.addAll(qrcodeList);
                                Intent intent = new Intent();
                                intent.putStringArrayListExtra("QRCODE", _qrcodeList);
                                setResult(RESULT_OK, intent);
                                finish();
                            });
                        }
                    }
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                }
            });
        } else {
            if (openCamera) {
                new AsyncTask<Void, Void, String>() {
                    @Override
                    protected String doInBackground(Void... params) {
                        // Reads the field when the task runs, so it decodes whichever frame is
                        // current at that moment.
                        return QRCodeDecoder.syncDecodeQRCode(rotatedBitmap);
                    }

                    @Override
                    protected void onPostExecute(String result) {
                        if (openCamera) {
                            // An empty or null result means no QR code was found in the frame, and
                            // scanning goes on.
                            if (TextUtils.isEmpty(result)) {
                                ShowMessenge.DbgLog(getClass().getSimpleName(), "result: empty");
                            } else {
                                handler.post(() -> scanSucceed(result));
                            }
                        }
                    }
                }.execute();
            }
        }
    }

    /**
     * Applies the same marker check as the Firebase path but has no count check, since the ZXing
     * decoder returns one string; text without a marker is dropped.
     */
    private void scanSucceed(String rawValue) {
        ShowMessenge.DbgLog(getClass().getSimpleName(), "result: " + rawValue);
        if (rawValue.contains("CMLamp III") || rawValue.contains("Gateway")) {
            handler.post(() -> {
                List<String> qrcodeList = Arrays.asList(rawValue.split("/"));
                ArrayList<String> _qrcodeList = new ArrayList<>();
                _qrcodeList.addAll(qrcodeList);
                Intent intent = new Intent();
                intent.putStringArrayListExtra("QRCODE", _qrcodeList);
                setResult(RESULT_OK, intent);
                finish();
            });
        }
    }

    /**
     * Both the button and cancelling the dialog finish with RESULT_CANCELED; the dialog is not
     * shown if the activity is already finishing.
     */
    private void showCameraError() {
        bltcDialogMessage.setTitle(getString(R.string.ebee_warning_title));
        bltcDialogMessage.setMessage(getString(R.string.ebee_alert_camera_error));
        bltcDialogMessage.setButtonName(getString(R.string.button_i_know));
        bltcDialogMessage.setOnButtonClickListener(v -> {
            runOnUiThread(() -> bltcDialogMessage.dismiss());
            setResult(RESULT_CANCELED);
            finish();
        });
        bltcDialogMessage.setOnCancelListener(dialog -> {
            runOnUiThread(() -> bltcDialogMessage.dismiss());
            setResult(RESULT_CANCELED);
            finish();
        });
        if (!isFinishing()) {
            runOnUiThread(() -> bltcDialogMessage.show());
        }
    }
}
