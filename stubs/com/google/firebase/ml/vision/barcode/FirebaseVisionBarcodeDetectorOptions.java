// Stand-in for Firebase ML Kit's FirebaseVisionBarcodeDetectorOptions: holds the requested format.
package com.google.firebase.ml.vision.barcode;

/**
 * Stores the format, which nothing reads, unlike ML Kit's options.
 */
public class FirebaseVisionBarcodeDetectorOptions {
    private final int format;

    private FirebaseVisionBarcodeDetectorOptions(int format) {
        this.format = format;
    }

    public static class Builder {
        private int format = FirebaseVisionBarcode.FORMAT_QR_CODE;

        public Builder setBarcodeFormats(int format) {
            this.format = format;
            return this;
        }

        public FirebaseVisionBarcodeDetectorOptions build() {
            return new FirebaseVisionBarcodeDetectorOptions(format);
        }
    }
}
