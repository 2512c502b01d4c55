/*
 * Stand-in for ML Kit's TextRecognition (com.google.mlkit.vision.text), written for this app:
 * hands out the recognizer, which reads text with Debian's tesseract.
 */
package com.google.mlkit.vision.text;

import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

public final class TextRecognition {

    private TextRecognition() {
    }

    public static TextRecognizer getClient(TextRecognizerOptions options) {
        return new TextRecognizer();
    }
}
