/*
 * Stand-in for Firebase ML Vision's FirebaseVisionImage (firebase-ml-vision is not to be had here).
 * What it really is here: holds the Bitmap the app hands in, for the stand-in document text
 * recognizer to read its pixels.
 */
package com.google.firebase.ml.vision.common;

import android.graphics.Bitmap;

public class FirebaseVisionImage {

    private final Bitmap bitmap;

    private FirebaseVisionImage(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public static FirebaseVisionImage fromBitmap(Bitmap bitmap) {
        return new FirebaseVisionImage(bitmap);
    }

    /** The image's bitmap (read by the recognizer, which lives in another package). */
    public Bitmap getBitmap() {
        return bitmap;
    }
}
