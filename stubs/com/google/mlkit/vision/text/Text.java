/*
 * Stand-in for ML Kit's Text (com.google.mlkit.vision.text), written for this app: the recognised
 * text, one line per recognised line.
 */
package com.google.mlkit.vision.text;

public class Text {

    private final String text;

    Text(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
