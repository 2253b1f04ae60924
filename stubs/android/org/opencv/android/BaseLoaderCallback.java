// Stand-in for OpenCV's Android BaseLoaderCallback, with only the members that the app calls.
package org.opencv.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public abstract class BaseLoaderCallback implements LoaderCallbackInterface {
    protected Context mAppContext;

    public BaseLoaderCallback(Context appContext) {
        mAppContext = appContext;
    }

    /**
     * A failed initialisation ends the calling screen: the app cannot work without OpenCV.
     */
    public void onManagerConnected(int status) {
        if (status != SUCCESS) {
            Log.e("OpenCVLoader", "OpenCV initialisation failed: " + status);
            if (mAppContext instanceof Activity)
                ((Activity) mAppContext).finish();
        }
    }
}
