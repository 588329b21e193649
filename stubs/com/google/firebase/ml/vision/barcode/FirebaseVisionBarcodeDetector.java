// Stand-in for Firebase ML Kit's barcode detector: decodes the image on a worker thread with the same zxing code
// as the BGA QRCodeDecoder stand-in; the task gets a list of zero or one barcode, delivered on the main looper.
package com.google.firebase.ml.vision.barcode;

import com.google.android.gms.tasks.Task;
import com.google.firebase.ml.vision.common.FirebaseVisionImage;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import cn.bingoogolapple.qrcode.zxing.QRCodeDecoder;

public class FirebaseVisionBarcodeDetector {
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "FirebaseVisionBarcodeDetector");
        thread.setDaemon(true);
        return thread;
    });

    public Task<List<FirebaseVisionBarcode>> detectInImage(FirebaseVisionImage image) {
        Task<List<FirebaseVisionBarcode>> task = new Task<>();
        WORKER.execute(() -> {
            try {
                List<FirebaseVisionBarcode> barcodes = new ArrayList<>();
                String text = QRCodeDecoder.syncDecodeQRCode(image.getBitmap());
                if (text != null) {
                    barcodes.add(new FirebaseVisionBarcode(text));
                }
                task.setResult(barcodes);
            } catch (RuntimeException e) {
                task.setException(e);
            }
        });
        return task;
    }

    public void close() {
    }
}
