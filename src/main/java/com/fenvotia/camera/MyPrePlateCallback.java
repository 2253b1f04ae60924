/*
 * Package-private callback interface whose one method receives a File and returns nothing.
 */
package com.fenvotia.camera;

import java.io.File;

interface MyPrePlateCallback {
     void callbackPrePlate(File prePlatefile);
}
