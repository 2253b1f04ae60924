// Stand-in for tess-two's TessBaseAPI (the Android build of Tesseract), with only the members that
// the app calls. The recognition is handed on to the tesseract program of this machine (Debian's
// tesseract-ocr), with the language data under datapath/tessdata.
package com.googlecode.tesseract.android;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class TessBaseAPI {
    private static final String TAG = "TessBaseAPI";
    private String tessdata;
    private String language;
    private File image;

    public boolean init(String datapath, String language) {
        File data = new File(datapath, "tessdata");
        if (!new File(data, language + ".traineddata").isFile())
            throw new IllegalArgumentException("Data file not found at " + data);
        this.tessdata = data.getAbsolutePath();
        this.language = language;
        return true;
    }

    public synchronized void setImage(Bitmap bitmap) {
        try {
            if (image == null)
                image = File.createTempFile("tess", ".png");
            try (FileOutputStream out = new FileOutputStream(image)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        } catch (IOException e) {
            Log.e(TAG, "Unable to keep the image: " + e.getMessage());
        }
    }

    public synchronized String getUTF8Text() {
        if (image == null)
            return null;
        // Each call starts the tesseract process with the dpi fixed at 300, and gives null if the
        // process cannot start or exits with an error, unlike tess-two, which recognises in native
        // code inside the app.
        return run("tesseract", image.getAbsolutePath(), "stdout", "--tessdata-dir", tessdata,
                "-l", language, "--dpi", "300");
    }

    public String getVersion() {
        String version = run("tesseract", "--version");
        return version == null ? "" : version.split("\n")[0].replace("tesseract ", "");
    }

    public synchronized void end() {
        if (image != null)
            image.delete();
        image = null;
    }

    private static String run(String... command) {
        try {
            Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
            String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            return process.waitFor() == 0 ? out : null;
        } catch (IOException e) {
            Log.e(TAG, "tesseract did not run: " + e.getMessage());
            return null;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
    }
}
