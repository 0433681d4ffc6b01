/*
 * Stand-in for Firebase ML Vision's FirebaseVisionCloudDocumentRecognizerOptions (firebase-ml-vision
 * is not to be had here). What it really does here: carries the language hints to the stand-in
 * recognizer, which turns them into Tesseract languages.
 */
package com.google.firebase.ml.vision.document;

import java.util.ArrayList;
import java.util.List;

public class FirebaseVisionCloudDocumentRecognizerOptions {

    private final List<String> languageHints;

    private FirebaseVisionCloudDocumentRecognizerOptions(List<String> languageHints) {
        this.languageHints = languageHints;
    }

    List<String> getLanguageHints() {
        return languageHints;
    }

    public static class Builder {

        private List<String> languageHints = new ArrayList<>();

        public Builder setLanguageHints(List<String> languageHints) {
            this.languageHints = new ArrayList<>(languageHints);
            return this;
        }

        public FirebaseVisionCloudDocumentRecognizerOptions build() {
            return new FirebaseVisionCloudDocumentRecognizerOptions(languageHints);
        }
    }
}
