/*
 * Stand-in for Firebase ML Vision's RecognizedLanguage (firebase-ml-vision is not to be had here).
 * What it really is here: the language Tesseract read a word with (its model "por", "spa" or "eng",
 * given back as the hint code "pt", "es" or "en"), listed on the word, its symbols, and its paragraph
 * and block. toString() gives the code.
 */
package com.google.firebase.ml.vision.text;

public class RecognizedLanguage {

    private final String languageCode;

    public RecognizedLanguage(String languageCode) {
        this.languageCode = languageCode;
    }

    @Override
    public String toString() {
        return languageCode;
    }
}
