/*
 * Runs Tesseract recognition on a Bitmap off the main thread and hands the cleaned text to a
 * MyOcrCallback on the UI thread. The TessBaseAPI engine is static, so every instance shares the
 * one built by the first constructor call. doOCR can show a progress dialog, then starts a worker
 * that calls getOCRResult. It then posts back to the activity to clean the text, dismiss the
 * dialog and invoke the callback.
 */
package com.fenvotia.utl;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Log;

import com.googlecode.tesseract.android.TessBaseAPI;
import com.fenvotia.camera.MyOcrCallback;

//OCR SIngleton
public class OcrSingleton {


    private static TessBaseAPI mOCR;
    private String cleanText;
    private String mLanguage;
    private ProgressDialog mProgressDialog;
    private MyOcrCallback mCallback;
    private Context mContext;
    private Activity mActivity;
    private Boolean mShowDP;

    private static Thread mTread;

    public OcrSingleton (MyOcrCallback cb, Activity activity, Context context, String language, Boolean showDp) {

        OcvUtils.setupOCR(context);

        // Only the first construction initializes the engine, so a different language passed later
        // is stored but not applied.
        if (mOCR == null){
            mOCR = new TessBaseAPI();
            String datapath = Environment.getExternalStorageDirectory() + "/tesseract/";
            mOCR.init(datapath, language);

        }

        mContext = context;
        mActivity = activity;
        mLanguage = language;
        mCallback = cb;
        mShowDP = showDp;


    }

    public  TessBaseAPI getInstance(){
        return mOCR;
    }


    public void doOCR(final Bitmap bitmap) {
        Log.i("OCR","Dp:"+mShowDP);
        if(mShowDP) {
            // The dialog is built once per instance and reused by later calls.
            if (mProgressDialog == null) {

                mProgressDialog = new ProgressDialog(mContext);

                mProgressDialog.setTitle("Procesando");

                mProgressDialog.setMessage("Realizando OCR..." + mOCR.getVersion());
                mProgressDialog.setCancelable(false);

                mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                        // Cancel only hides the dialog; the worker keeps running and the callback
                        // still fires.
                        mProgressDialog.dismiss();
                    }
                });
            }

            mProgressDialog.show();
        }

        mTread = new Thread(new Runnable() {
            @Override
            public void run() {

                Log.i("OCR","en la hebra del OCR");
                final String srcText = getOCRResult(bitmap);
                Log.i("OCR","en la hebra despues de getOCRResult");

                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // On a null or empty result cleanText keeps its previous value, which is
                        // null before any success, and the callback receives that.
                        if (srcText != null && !srcText.equals("")) {


                                // Example: xx IDMEX123 loses the lowercase letters and is cut at
                                // IDMEX. removeSpacesBegin then trims each line and ends it with a
                                // newline, giving IDMEX123 plus a newline.
                                cleanText = UtlMisc.removeSpacesBegin(UtlMisc.cleanTextContent(srcText));

                        }

                        if(mShowDP) {
                            mProgressDialog.dismiss();
                        }
                        // AQUI SE LLAMA AL CALLBACK PARA PASAR EL TEXTO
                        // CLASE PADRE debe de tener constructor o un metodo que tenga callbackOcr
                        mCallback.callbackOcr(cleanText);

                    }
                });
            }
        });



        mTread.start();

    }

    /**
     * Runs on the worker thread. getUTF8Text blocks until recognition of the image set just before
     * it finishes.
     * All instances share one engine, so one recognition runs at a time.
     */
    private static synchronized String getOCRResult(Bitmap bitmap) {
        mOCR.setImage(bitmap);
        Log.i("OCRSingleton", "realizó el ocr");
        return mOCR.getUTF8Text();
    }


    public String getOcrResult(){
        return cleanText;
    }

}
