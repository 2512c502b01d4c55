/*
 * Stand-in for ML Kit's TextRecognizer (com.google.mlkit.vision.text), written for this app:
 * process() writes the image to a temporary PNG, runs `tesseract FILE stdout` (Debian packages
 * tesseract-ocr and tesseract-ocr-eng) on a background thread and completes the play-services Task
 * with the non-blank output lines, or fails it with the exception.
 */
package com.google.mlkit.vision.text;

import android.graphics.Bitmap;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class TextRecognizer {

    TextRecognizer() {
    }

    public Task<Text> process(InputImage image) {
        File png;
        try {
            png = File.createTempFile("ocr", ".png");
            try (OutputStream out = new FileOutputStream(png)) {
                image.getBitmapInternal().compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        } catch (IOException e) {
            return Tasks.forException(e);
        }
        TaskCompletionSource<Text> source = new TaskCompletionSource<>();
        new Thread(() -> {
            try {
                source.setResult(new Text(tesseract(png)));
            } catch (Exception e) {
                source.setException(e);
            } finally {
                png.delete();
            }
        }, "tesseract").start();
        return source.getTask();
    }

    private static String tesseract(File png) throws IOException, InterruptedException {
        ProcessBuilder builder = new ProcessBuilder("tesseract", png.getPath(), "stdout")
                .redirectError(ProcessBuilder.Redirect.DISCARD);
        // With OpenMP on several cores tesseract 5 spins for minutes on a small image.
        builder.environment().put("OMP_THREAD_LIMIT", "1");
        Process process = builder.start();
        String output;
        try (InputStream in = process.getInputStream()) {
            output = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        int code = process.waitFor();
        if (code != 0) {
            throw new IOException("tesseract exited with " + code);
        }
        List<String> lines = new ArrayList<>();
        for (String line : output.replace("\f", "").split("\\r?\\n")) {
            if (!line.trim().isEmpty()) {
                lines.add(line.stripTrailing());
            }
        }
        return String.join("\n", lines);
    }
}
