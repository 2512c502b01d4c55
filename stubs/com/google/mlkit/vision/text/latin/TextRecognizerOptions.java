/*
 * Stand-in for ML Kit's TextRecognizerOptions (com.google.mlkit.vision.text.latin), written for
 * this app: the Latin-script options the app passes to TextRecognition.getClient.
 */
package com.google.mlkit.vision.text.latin;

public class TextRecognizerOptions {

    public static final TextRecognizerOptions DEFAULT_OPTIONS = new TextRecognizerOptions();

    private TextRecognizerOptions() {
    }
}
