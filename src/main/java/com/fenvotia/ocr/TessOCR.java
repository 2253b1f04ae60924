/*
 * Wraps a Tesseract engine that is initialised once with the "tesseract" folder on external
 * storage and the given language code. getOCRResult sets a bitmap and returns its recognised UTF-8
 * text. onDestroy frees the native engine, so no call may follow it.
 */
package com.fenvotia.ocr;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Log;

import com.googlecode.tesseract.android.TessBaseAPI;

public class TessOCR {
    private final TessBaseAPI mTess;
    private static final String TAG = TessOCR.class.getSimpleName();
    
    public TessOCR(Context context, String langCode) {
        mTess = new TessBaseAPI();

        Log.i("Saivi","Leyó datatrain...");
        String datapath = Environment.getExternalStorageDirectory() + "/tesseract/";

        mTess.init(datapath, langCode);
    }

    public String getOCRResult(Bitmap bitmap) {
        mTess.setImage(bitmap);
        Log.i("Saivi","Leyendo resultados ...");
        return mTess.getUTF8Text();
    }

    public void onDestroy() {
        if (mTess != null) mTess.end();
    }

}
