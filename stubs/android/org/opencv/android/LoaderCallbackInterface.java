// Stand-in for OpenCV's Android loader interface (OpenCV Manager), with only the members that the
// app calls. No served artifact holds it.
package org.opencv.android;

public interface LoaderCallbackInterface {
    int SUCCESS = 0;
    int INIT_FAILED = 0xff;

    void onManagerConnected(int status);
}
