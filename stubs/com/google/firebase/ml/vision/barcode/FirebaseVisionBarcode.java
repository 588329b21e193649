// Stand-in for Firebase ML Kit's FirebaseVisionBarcode: one decoded code; every value is reported as TYPE_TEXT.
package com.google.firebase.ml.vision.barcode;

public class FirebaseVisionBarcode {
    public static final int FORMAT_QR_CODE = 256;
    public static final int TYPE_TEXT = 7;

    private final String rawValue;

    FirebaseVisionBarcode(String rawValue) {
        this.rawValue = rawValue;
    }

    public int getValueType() {
        return TYPE_TEXT;
    }

    public String getRawValue() {
        return rawValue;
    }
}
