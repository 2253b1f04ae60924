/*
 * Follows the same flow as OcrSingleton but with its own static Tesseract engine: a Bitmap is
 * recognised on a worker thread and the cleaned text reaches the MyOcrCallback on the activity's
 * UI thread. The engine and the getOCRResult lock belong to this class. So it can hold a different
 * language from OcrSingleton, and its recognitions are not serialized against OcrSingleton's.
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
public class OcrSingletonEng {


    private static TessBaseAPI mOCR;
    private String cleanText;
    private String mLanguage;
    private ProgressDialog mProgressDialog;
    private MyOcrCallback mCallback;
    private Context mContext;
    private Activity mActivity;
    private Boolean mShowDP;

    private static Thread mTread;

    public OcrSingletonEng(MyOcrCallback cb, Activity activity, Context context, String language, Boolean showDp) {

        OcvUtils.setupOCR(context);

        // The engine is built and initialized with the first instance's language only; later
        // instances reuse it unchanged.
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
        // mShowDP is a Boolean that is unboxed here, so a null flag throws NullPointerException
        // before any OCR starts.
        if(mShowDP) {
            if (mProgressDialog == null) {

                mProgressDialog = new ProgressDialog(mContext);

                mProgressDialog.setTitle("Procesando");

                mProgressDialog.setMessage("Realizando OCR..." + mOCR.getVersion());
                mProgressDialog.setCancelable(false);

                mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                        mProgressDialog.dismiss();
                    }
                });
            }

            mProgressDialog.show();
        }

        // mTread is static, so it refers only to the most recently started worker; earlier threads
        // keep running.
        mTread = new Thread(new Runnable() {
            @Override
            public void run() {

                final String srcText = getOCRResult(bitmap);

                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // A null or empty result leaves cleanText as it was, so the callback may
                        // receive text from an earlier run, or null.
                        if (srcText != null && !srcText.equals("")) {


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
     * Runs on the worker thread. getUTF8Text blocks until the image set just before it has been
     * recognised.
     * All instances share one engine, so one recognition runs at a time.
     */
    private static synchronized String getOCRResult(Bitmap bitmap) {
        mOCR.setImage(bitmap);

        return mOCR.getUTF8Text();
    }


    /**
     * Returns the last cleaned text, which is written on the UI thread after each run with a
     * non-empty result.
     */
    public String getOcrResult(){
        return cleanText;
    }

}
