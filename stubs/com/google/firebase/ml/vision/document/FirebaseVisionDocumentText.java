/*
 * Stand-in for Firebase ML Vision's FirebaseVisionDocumentText (firebase-ml-vision is not to be had
 * here). What it really is here: the text Tesseract read from the image (see
 * FirebaseVisionDocumentTextRecognizer), as the whole text and as blocks > paragraphs > words >
 * symbols, each with its text, Tesseract's confidence (0..1), the languages it was read in, and its
 * box in the image's pixels.
 */
package com.google.firebase.ml.vision.document;

import android.graphics.Rect;

import com.google.firebase.ml.vision.text.RecognizedLanguage;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike Firebase ML Vision, whose Block, Paragraph, Word and Symbol each also offer
 * getRecognizedBreak(), this stub keeps no break information at any level, only text, confidence,
 * languages and box.
 */
public class FirebaseVisionDocumentText {

    private final String text;
    private final List<Block> blocks;

    FirebaseVisionDocumentText(String text, List<Block> blocks) {
        this.text = text;
        this.blocks = blocks;
    }

    public String getText() {
        return text;
    }

    public List<Block> getBlocks() {
        return blocks;
    }

    public static class Block {

        private final String text;
        private final Float confidence;
        private final List<RecognizedLanguage> recognizedLanguages = new ArrayList<>();
        private final Rect boundingBox;
        private final List<Paragraph> paragraphs = new ArrayList<>();

        Block(String text, Float confidence, Rect boundingBox) {
            this.text = text;
            this.confidence = confidence;
            this.boundingBox = boundingBox;
        }

        public String getText() {
            return text;
        }

        public Float getConfidence() {
            return confidence;
        }

        public List<RecognizedLanguage> getRecognizedLanguages() {
            return recognizedLanguages;
        }

        public Rect getBoundingBox() {
            return boundingBox;
        }

        public List<Paragraph> getParagraphs() {
            return paragraphs;
        }
    }

    public static class Paragraph {

        private final String text;
        private final Float confidence;
        private final List<RecognizedLanguage> recognizedLanguages = new ArrayList<>();
        private final Rect boundingBox;
        private final List<Word> words = new ArrayList<>();

        Paragraph(String text, Float confidence, Rect boundingBox) {
            this.text = text;
            this.confidence = confidence;
            this.boundingBox = boundingBox;
        }

        public String getText() {
            return text;
        }

        public Float getConfidence() {
            return confidence;
        }

        public List<RecognizedLanguage> getRecognizedLanguages() {
            return recognizedLanguages;
        }

        public Rect getBoundingBox() {
            return boundingBox;
        }

        public List<Word> getWords() {
            return words;
        }
    }

    public static class Word {

        private final String text;
        private final Float confidence;
        private final List<RecognizedLanguage> recognizedLanguages = new ArrayList<>();
        private final Rect boundingBox;
        private final List<Symbol> symbols = new ArrayList<>();

        Word(String text, Float confidence, Rect boundingBox) {
            this.text = text;
            this.confidence = confidence;
            this.boundingBox = boundingBox;
        }

        public String getText() {
            return text;
        }

        public Float getConfidence() {
            return confidence;
        }

        public List<RecognizedLanguage> getRecognizedLanguages() {
            return recognizedLanguages;
        }

        public Rect getBoundingBox() {
            return boundingBox;
        }

        public List<Symbol> getSymbols() {
            return symbols;
        }
    }

    public static class Symbol {

        private final String text;
        private final Float confidence;
        private final List<RecognizedLanguage> recognizedLanguages = new ArrayList<>();
        private final Rect boundingBox;

        Symbol(String text, Float confidence, Rect boundingBox) {
            this.text = text;
            this.confidence = confidence;
            this.boundingBox = boundingBox;
        }

        public String getText() {
            return text;
        }

        public Float getConfidence() {
            return confidence;
        }

        public List<RecognizedLanguage> getRecognizedLanguages() {
            return recognizedLanguages;
        }

        public Rect getBoundingBox() {
            return boundingBox;
        }
    }
}
