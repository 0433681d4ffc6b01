/*
 * Stand-in for Firebase ML Vision's FirebaseVision entry point (com.google.firebase:firebase-ml-vision
 * is not to be had here). What it really does here: hands out the stand-in cloud document text
 * recognizer, which reads the image with the local Tesseract OCR engine (through tess4j) instead of
 * Google's cloud service.
 */
package com.google.firebase.ml.vision;

import com.google.firebase.ml.vision.document.FirebaseVisionCloudDocumentRecognizerOptions;
import com.google.firebase.ml.vision.document.FirebaseVisionDocumentTextRecognizer;

public class FirebaseVision {

    private static FirebaseVision instance;

    private FirebaseVision() {
    }

    public static synchronized FirebaseVision getInstance() {
        if (instance == null) {
            instance = new FirebaseVision();
        }
        return instance;
    }

    public FirebaseVisionDocumentTextRecognizer getCloudDocumentTextRecognizer(
            FirebaseVisionCloudDocumentRecognizerOptions options) {
        return new FirebaseVisionDocumentTextRecognizer(options);
    }
}
