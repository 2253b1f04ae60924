package com.fenvotia.camera;

/**
 * Package-private, so only classes in com.fenvotia.camera can implement it.
 */
interface MyCameraLabCallback {
     void callbackPicture();
}
