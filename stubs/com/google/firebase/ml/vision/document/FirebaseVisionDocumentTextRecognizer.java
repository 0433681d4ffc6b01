/*
 * Stand-in for Firebase ML Vision's cloud document text recognizer (firebase-ml-vision is not to be
 * had here). What it really does here: reads the image with the local Tesseract OCR engine through
 * tess4j, so the text comes from the picture. The language hints become Tesseract languages
 * (pt -> por, es -> spa, en -> eng, joined with '+'; other hints are not used, and with none Tesseract
 * reads English). The trained data are taken from the folder in the TESSDATA_PREFIX environment
 * variable when it is set, else from /usr/share/tesseract-ocr/5/tessdata (Debian's tesseract-ocr).
 * processImage copies the bitmap's pixels (ARGB) at once, runs Tesseract on a background thread over
 * them as 24-bit RGB, and completes the returned Task with the text, or with the failure when
 * Tesseract can't run.
 */
package com.google.firebase.ml.vision.document;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.ml.vision.common.FirebaseVisionImage;
import com.google.firebase.ml.vision.text.RecognizedLanguage;
import com.sun.jna.Pointer;

import net.sourceforge.tess4j.ITessAPI;
import net.sourceforge.tess4j.TessAPI;
import net.sourceforge.tess4j.Tesseract;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FirebaseVisionDocumentTextRecognizer {

    private static final String TESSDATA_DEFAULT = "/usr/share/tesseract-ocr/5/tessdata";

    private final String languages;

    public FirebaseVisionDocumentTextRecognizer(FirebaseVisionCloudDocumentRecognizerOptions options) {
        List<String> codes = new ArrayList<>();
        for (String hint : options.getLanguageHints()) {
            String code = tesseractLanguage(hint);
            if (code != null && !codes.contains(code)) {
                codes.add(code);
            }
        }
        languages = String.join("+", codes);
    }

    private static String tesseractLanguage(String hint) {
        switch (hint) {
            case "pt":
                return "por";
            case "es":
                return "spa";
            case "en":
                return "eng";
            default:
                return null;
        }
    }

    private static String hintLanguage(String tesseractCode) {
        switch (tesseractCode) {
            case "por":
                return "pt";
            case "spa":
                return "es";
            case "eng":
                return "en";
            default:
                return tesseractCode;
        }
    }

    /**
     * The real recognizer uploads the image to the Cloud Vision service. In this stub,
     * processImage starts a new daemon thread for each call and runs Tesseract locally. It never
     * needs the network or a configured Firebase project, and its failures come only from starting
     * or running Tesseract.
     */
    public Task<FirebaseVisionDocumentText> processImage(FirebaseVisionImage image) {
        Bitmap bitmap = image.getBitmap();
        final int width = bitmap.getWidth();
        final int height = bitmap.getHeight();
        final int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

        final TaskCompletionSource<FirebaseVisionDocumentText> source = new TaskCompletionSource<>();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    ByteBuffer rgb = ByteBuffer.allocateDirect(pixels.length * 3);
                    for (int pixel : pixels) {
                        rgb.put((byte) (pixel >> 16)).put((byte) (pixel >> 8)).put((byte) pixel);
                    }
                    rgb.flip();
                    String tessdata = System.getenv("TESSDATA_PREFIX");
                    Leitor leitor = new Leitor(tessdata != null ? tessdata : TESSDATA_DEFAULT, languages);
                    source.setResult(leitor.ler(width, height, rgb));
                } catch (Exception e) {
                    source.setException(e);
                } catch (LinkageError e) {
                    // The native Tesseract library or its Java binding could not be loaded.
                    source.setException(new IllegalStateException("Tesseract is not available", e));
                }
            }
        }, "FirebaseVisionDocumentTextRecognizer");
        thread.setDaemon(true);
        thread.start();
        return source.getTask();
    }

    /** One Tesseract run over one RGB picture, walked symbol by symbol into blocks, paragraphs and words. */
    private static class Leitor extends Tesseract {

        private final String tessdata;
        private final Map<String, RecognizedLanguage> languagesRead = new HashMap<>();
        private TessAPI api;
        private ITessAPI.TessResultIterator ri;
        private ITessAPI.TessPageIterator pi;

        Leitor(String tessdata, String languages) {
            this.tessdata = tessdata;
            setDatapath(tessdata);
            if (!languages.isEmpty()) {
                setLanguage(languages);
            }
        }

        FirebaseVisionDocumentText ler(int width, int height, ByteBuffer rgb) throws IOException {
            init();
            setVariables();
            try {
                api = getAPI();
                ITessAPI.TessBaseAPI handle = getHandle();
                // tess4j does not report a failed start; reading after one crashes the process.
                if (api.TessBaseAPIGetInitLanguagesAsString(handle).isEmpty()) {
                    throw new IOException("Tesseract could not load its languages from " + tessdata);
                }
                setImage(width, height, rgb, 24);
                if (api.TessBaseAPIRecognize(handle, null) != 0) {
                    throw new IOException("Tesseract could not read the image");
                }
                Pointer textPointer = api.TessBaseAPIGetUTF8Text(handle);
                String text = textPointer.getString(0, "UTF-8");
                api.TessDeleteText(textPointer);

                List<FirebaseVisionDocumentText.Block> blocks = new ArrayList<>();
                ri = api.TessBaseAPIGetIterator(handle);
                if (ri != null) {
                    pi = api.TessResultIteratorGetPageIterator(ri);
                    api.TessPageIteratorBegin(pi);
                    FirebaseVisionDocumentText.Block block = null;
                    FirebaseVisionDocumentText.Paragraph paragraph = null;
                    FirebaseVisionDocumentText.Word word = null;
                    do {
                        if (atBeginningOf(ITessAPI.TessPageIteratorLevel.RIL_BLOCK)) {
                            String blockText = text(ITessAPI.TessPageIteratorLevel.RIL_BLOCK);
                            block = blockText == null ? null : new FirebaseVisionDocumentText.Block(blockText,
                                    confidence(ITessAPI.TessPageIteratorLevel.RIL_BLOCK),
                                    boundingBox(ITessAPI.TessPageIteratorLevel.RIL_BLOCK));
                            if (block != null) {
                                blocks.add(block);
                            }
                        }
                        if (atBeginningOf(ITessAPI.TessPageIteratorLevel.RIL_PARA)) {
                            String paragraphText = text(ITessAPI.TessPageIteratorLevel.RIL_PARA);
                            paragraph = block == null || paragraphText == null ? null
                                    : new FirebaseVisionDocumentText.Paragraph(paragraphText,
                                            confidence(ITessAPI.TessPageIteratorLevel.RIL_PARA),
                                            boundingBox(ITessAPI.TessPageIteratorLevel.RIL_PARA));
                            if (paragraph != null) {
                                block.getParagraphs().add(paragraph);
                            }
                        }
                        if (atBeginningOf(ITessAPI.TessPageIteratorLevel.RIL_WORD)) {
                            String wordText = text(ITessAPI.TessPageIteratorLevel.RIL_WORD);
                            word = paragraph == null || wordText == null ? null
                                    : new FirebaseVisionDocumentText.Word(wordText,
                                            confidence(ITessAPI.TessPageIteratorLevel.RIL_WORD),
                                            boundingBox(ITessAPI.TessPageIteratorLevel.RIL_WORD));
                            if (word != null) {
                                paragraph.getWords().add(word);
                                String code = api.TessResultIteratorWordRecognitionLanguage(ri);
                                if (code != null) {
                                    RecognizedLanguage language = languagesRead.get(code);
                                    if (language == null) {
                                        language = new RecognizedLanguage(hintLanguage(code));
                                        languagesRead.put(code, language);
                                    }
                                    word.getRecognizedLanguages().add(language);
                                    if (!paragraph.getRecognizedLanguages().contains(language)) {
                                        paragraph.getRecognizedLanguages().add(language);
                                    }
                                    if (!block.getRecognizedLanguages().contains(language)) {
                                        block.getRecognizedLanguages().add(language);
                                    }
                                }
                            }
                        }
                        String symbolText = text(ITessAPI.TessPageIteratorLevel.RIL_SYMBOL);
                        if (word != null && symbolText != null) {
                            FirebaseVisionDocumentText.Symbol symbol = new FirebaseVisionDocumentText.Symbol(symbolText,
                                    confidence(ITessAPI.TessPageIteratorLevel.RIL_SYMBOL),
                                    boundingBox(ITessAPI.TessPageIteratorLevel.RIL_SYMBOL));
                            symbol.getRecognizedLanguages().addAll(word.getRecognizedLanguages());
                            word.getSymbols().add(symbol);
                        }
                    } while (api.TessPageIteratorNext(pi, ITessAPI.TessPageIteratorLevel.RIL_SYMBOL) == ITessAPI.TRUE);
                    api.TessResultIteratorDelete(ri);
                }
                return new FirebaseVisionDocumentText(text, blocks);
            } finally {
                dispose();
            }
        }

        private boolean atBeginningOf(int level) {
            return api.TessPageIteratorIsAtBeginningOf(pi, level) == ITessAPI.TRUE;
        }

        /** The element's text without the line breaks Tesseract ends it with; null where there is no text. */
        private String text(int level) {
            Pointer pointer = api.TessResultIteratorGetUTF8Text(ri, level);
            if (pointer == null) {
                return null;
            }
            String text = pointer.getString(0, "UTF-8");
            api.TessDeleteText(pointer);
            return text.stripTrailing();
        }

        private Float confidence(int level) {
            return api.TessResultIteratorConfidence(ri, level) / 100f;
        }

        private Rect boundingBox(int level) {
            IntBuffer left = IntBuffer.allocate(1);
            IntBuffer top = IntBuffer.allocate(1);
            IntBuffer right = IntBuffer.allocate(1);
            IntBuffer bottom = IntBuffer.allocate(1);
            api.TessPageIteratorBoundingBox(pi, level, left, top, right, bottom);
            return new Rect(left.get(0), top.get(0), right.get(0), bottom.get(0));
        }
    }
}
